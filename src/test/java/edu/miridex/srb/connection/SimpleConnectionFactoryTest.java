/*
 * Checks that SimpleConnectionFactory builds a working connection from Properties holding host,
 * port, user, password, domain and zone. It also checks that setConnectionParameters rejects the
 * same Properties once the password key is removed.
 */
package edu.miridex.srb.connection;

import edu.miridex.srb.StandInServerTest;
import edu.miridex.srb.util.SrbUtil;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class SimpleConnectionFactoryTest extends StandInServerTest {

    @Test
    public void connectsWithTheRequiredKeysAndRefusesAMissingOne() throws Exception {
        Properties props = new Properties();
        props.setProperty(ConnectionFactoryConstants.PARAM_MCAT, "localhost");
        props.setProperty(ConnectionFactoryConstants.PARAM_PORT, String.valueOf(server.getPort()));
        props.setProperty(ConnectionFactoryConstants.PARAM_USER, "user");
        props.setProperty(ConnectionFactoryConstants.PARAM_PASS, "pass");
        props.setProperty(ConnectionFactoryConstants.PARAM_DOMAIN, "domain");
        props.setProperty(ConnectionFactoryConstants.PARAM_ZONE, "zone");
        SimpleConnectionFactory factory = new SimpleConnectionFactory();
        factory.setConnectionParameters(props);
        SRBFileSystem sfs = factory.getCurrentFileSystem("/");
        // Listing the server's resources shows the connection really reaches this server, not
        // merely that an object was built.
        assertEquals(Arrays.asList("res1", "res2"), Arrays.asList(SrbUtil.getResourceList(sfs)));
        sfs.close();

        // Dropping a single required key is enough to make setConnectionParameters throw
        // IllegalArgumentException.
        props.remove(ConnectionFactoryConstants.PARAM_PASS);
        try {
            factory.setConnectionParameters(props);
            fail("accepted no password");
        } catch (IllegalArgumentException expected) {
        }
    }
}
