/*
 * Holds one measurement as nullable boxed fields plus a list of readings, and converts that list
 * to and from a byte array. getWaveform writes each reading as an eight-byte double, and
 * setWaveform reads back length / 8 doubles from the same layout. Several accessors use other
 * names than their fields: getHeartRate returns result, getTimestamp returns timeTested and
 * getSampleRate returns fps.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One stored measurement: a row of the history table. The waveform column holds the readings as
 * big-endian doubles, the same encoding the CSV import reads from Base64 text.
 */
public class HeartRateRecord implements Serializable {
    public Long id;
    public String type;
    public Integer result;
    public Float fps;
    public Long timeCreated;
    public Long timeTested;
    public String note;
    private List<Double> readings;

    public HeartRateRecord() {
    }

    /**
     * The readings list is stored as given, not copied, and id and fps stay null.
     */
    public HeartRateRecord(Integer result, Long timeTested, Long timeCreated, String note, String type, List<Double> readings) {
        this.result = result;
        this.timeTested = timeTested;
        this.timeCreated = timeCreated;
        this.note = note;
        this.type = type;
        this.readings = readings;
    }

    /**
     * Sets timeTested and timeCreated to the same time and leaves readings null, so getWaveform
     * returns null for such a record until readings are set.
     */
    public HeartRateRecord(int result, long time, String note, String type) {
        this(result, time, time, note, type, null);
    }

    /** -1 for a record that is not stored. */
    public long getId() {
        return id == null ? -1 : id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Integer getHeartRate() {
        return result;
    }

    /**
     * The setters take primitives, so result, the times, id and fps can only be set to non-null
     * values through them.
     */
    public void setResult(int result) {
        this.result = result;
    }

    public Long getTimestamp() {
        return timeTested;
    }

    public void setTimeTested(long timeTested) {
        this.timeTested = timeTested;
    }

    public Long getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(long timeCreated) {
        this.timeCreated = timeCreated;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Float getSampleRate() {
        return fps;
    }

    public void setSampleRate(float sampleRate) {
        this.fps = sampleRate;
    }

    public List<Double> getReadings() {
        return readings;
    }

    public void setReadings(List<Double> readings) {
        this.readings = readings;
    }

    public byte[] getWaveform() {
        if (readings == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Each Double is unboxed for writeDouble, so a null element throws a
            // NullPointerException, which the IOException handler does not catch.
            for (Double value : readings) {
                out.writeDouble(value);
            }
        } catch (IOException ignored) {
        }
        // Three readings give a 24-byte array, eight big-endian bytes per double.
        return bytes.toByteArray();
    }

    public void setWaveform(byte[] waveform) {
        if (waveform == null) {
            readings = null;
            return;
        }
        // A new list replaces the old one, so earlier readings are dropped even when waveform is
        // empty.
        readings = new ArrayList<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(waveform));
        try {
            // Integer division drops a trailing partial double: a 20-byte array yields two
            // readings and ignores the last four bytes.
            for (int i = 0; i < waveform.length / 8; i++) {
                readings.add(in.readDouble());
            }
        } catch (IOException ignored) {
        }
    }
}
