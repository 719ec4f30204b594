package common;

/**
 * A heart rate measured on the watch, as the watch's own database keeps it (see DatabaseHelper).
 * sync is 1 for a record that needs no sending to the phone.
 */
public class HeartRateRecord {
    private long id;
    private int result;
    private String type;
    private long timeTested;
    private long timeCreated;
    private String note;
    private int sync;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTimeTested() {
        return timeTested;
    }

    public void setTimeTested(long timeTested) {
        this.timeTested = timeTested;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(long timeCreated) {
        this.timeCreated = timeCreated;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getSync() {
        return sync;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }
}
