/*
 * Base for named requests: subclasses set payload in their constructor, and getPayload substitutes
 * JsonObjects.of() when none was set instead of returning null.
 */
package android.taxi.network;

import app.json.JsonObjects;

import org.json.simple.JSONAware;

public abstract class BaseRequest implements Request {

    protected final String name;
    protected final boolean signed;
    protected JSONAware payload;

    public BaseRequest(String name, boolean signed) {
        this.name = name;
        this.signed = signed;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public JSONAware getPayload() {
        return null != payload ? payload : JsonObjects.of();
    }

    @Override
    public boolean isSigned() {
        return signed;
    }
}
