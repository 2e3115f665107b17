/*
 * Describes a call for RequestExecutor: endpoint name, JSON body and signing flag.
 */
package android.taxi.network;

import org.json.simple.JSONAware;

public interface Request {

    String getName();

    JSONAware getPayload();

    boolean isSigned();
}
