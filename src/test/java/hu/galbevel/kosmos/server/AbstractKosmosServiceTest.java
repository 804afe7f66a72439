/*
 * Empty base for service tests, adding nothing to AbstractKosmosTest.
 */
package hu.galbevel.kosmos.server;

import hu.galbevel.kosmos.AbstractKosmosTest;

public class AbstractKosmosServiceTest extends AbstractKosmosTest {

}
