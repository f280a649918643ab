/*
 * Stand-in for the source mail server's socket API client (its library cannot be had here). The
 * client APIContext.getClient hands out sends each call as one line over the socket to
 * stub.SourceSocketApi and reads the one-line answer.
 */
package tebie.applib.api;

import java.io.IOException;

public interface IClient {
    /** The named attributes (names separated by ","), as "name=value&..." with URL-encoded values. */
    APIContext getAttrs(String userAtDomain, String attrNames) throws IOException;

    APIContext getAttrsEx(String userAtDomain, String attrNames) throws IOException;

    /** Sets the attributes given as "name=value&..." with URL-encoded values. */
    APIContext changeAttrs(String userAtDomain, String attrs) throws IOException;

    /** Closes the socket. */
    void close() throws IOException;
}
