/*
 * Holds one string key-value pair with flags for sync and deletion state, serialised with
 * toJSONObject. Equality and hashing use only key and value, so two entries differing just in
 * their flags compare equal.
 */
package app.cloud;

import org.json.JSONObject;

public class CloudKeyValue
{
    protected boolean deleted;
    protected final String key;
    protected Long parsedValue;
    protected boolean synced;
    protected String value;

    /**
     * New entries start unsynced; the four-argument constructor lets a loader set the flag
     * directly.
     */
    public CloudKeyValue(CloudManager cm, String key, String val)
    {
        this.key = key;
        this.value = val;
        this.synced = false;
    }

    /**
     * Clears the sync flag as well, so the deletion itself counts as a change still to sync.
     */
    public synchronized void markDeleted()
    {
        this.deleted = true;
        this.synced = false;
    }

    public boolean isDeleted()
    {
        return this.deleted;
    }

    public String getKey()
    {
        return this.key;
    }

    public JSONObject toJSONObject()
    {
        JSONObject jo;
        try
        {
            jo = new JSONObject();
            jo.put("key", this.key);
            jo.put("val", this.value);
            jo.put("isSync", this.synced);
            jo.put("isDeleted", this.deleted);
            return jo;
        } catch (Throwable ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public synchronized String getValue()
    {
        return this.value;
    }

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null)
        {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a plain
        // CloudKeyValue.
        Class class1 = o.getClass();
        Class class2 = CloudKeyValue.class;
        if (class2 != class1)
        {
            return false;
        }

        if (!key.equals(((CloudKeyValue) o).key))
        {
            return false;
        }
        if (this.value != null ? !this.value.equals(((CloudKeyValue) o).value) : ((CloudKeyValue) o).value != null)
        {
            return false;
        }
        return true;
    }

    /**
     * Caches the first successful parse: a value of "42" returns 42 and later calls skip parsing.
     * A failure, including a null value, is not cached, so each call retries and returns defaultV.
     */
    public long getLongValue(long defaultV)
    {
        if (this.parsedValue != null)
        {
            return this.parsedValue;
        }
        try
        {
            this.parsedValue = Long.parseLong(getValue());
            return this.parsedValue;
        } catch (Throwable th)
        {
            return defaultV;
        }
    }

    /**
     * Combines key and value like equals does; key "a" (hash 97) with a null value gives 97 * 31 =
     * 3007. The key must be non-null here and in equals.
     */
    public int hashCode()
    {
        int result = key.hashCode() * 31;
        String str = this.value;
        return (str != null ? str.hashCode() : 0) + result;
    }

    public CloudKeyValue(CloudManager cm, String key, String val, boolean synced)
    {
        this.key = key;
        this.value = val;
        this.synced = synced;
    }
}
