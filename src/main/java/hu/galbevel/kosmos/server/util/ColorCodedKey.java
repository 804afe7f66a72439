/*
 * Pairs a chart label with a slice colour. Ordering, equality and hash use the label alone, so
 * keys with the same label but different colours count as one pie entry.
 */
package hu.galbevel.kosmos.server.util;

import java.awt.Color;

/**
 * Chart key with a label and the colour of its section.
 */
public class ColorCodedKey implements Comparable<ColorCodedKey> {

    private String label;
    private Color color;

    public ColorCodedKey(String label, Color color) {
        this.label = label;
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    public int compareTo(ColorCodedKey other) {
        return label.compareTo(other.label);
    }

    public boolean equals(Object other) {
        return other instanceof ColorCodedKey && label.equals(((ColorCodedKey) other).label);
    }

    public int hashCode() {
        return label.hashCode();
    }

    public String toString() {
        return label;
    }

}
