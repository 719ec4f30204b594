/*
 * Base for records that pass null for both BaseRecord constructor arguments.
 */
package app.core;

public abstract class AbstractRecord extends BaseRecord {

    protected AbstractRecord() {
        super(null, null);
    }
}
