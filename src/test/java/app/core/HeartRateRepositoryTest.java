/*
 * Checks, under Robolectric, that records stored through the repository read back with their
 * fields, can be chosen by type key and by time range, and follow an update and a delete. Every
 * repository call is handed to the database executor and awaited through onDatabaseThread, so each
 * write has finished before the next read runs.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garteno.heartrate.data.database.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import launch.PhoneHost;

@RunWith(RobolectricTestRunner.class)
public class HeartRateRepositoryTest {

    /**
     * Submits the job to the database executor and blocks until it ends. A job that throws makes
     * get() throw an ExecutionException, so a failing repository call fails the test.
     */
    static <T> T onDatabaseThread(Callable<T> job) throws Exception {
        return AppDatabase.databaseExecutor.submit(job).get();
    }

    @Test
    public void storedRecordsReadBackByTypeAndRange() throws Exception {
        // Clears the host's state so records left by earlier tests do not change the counts
        // asserted below.
        PhoneHost.reset();
        HeartRateRepository repository = new HeartRateRepository(RuntimeEnvironment.getApplication());
        long id = onDatabaseThread(() -> repository.insert(new HeartRateRecord(72, 1000L, 1000L, "morning", "st_rest", Arrays.asList(0.5, -0.25))));
        // A second record of another type, at time 2000, with an empty note and null readings.
        onDatabaseThread(() -> repository.insert(new HeartRateRecord(95, 2000L, 2000L, "", "heartrate", null)));

        List<HeartRateRecord> rest = onDatabaseThread(() -> repository.queryByKey("st_rest"));
        assertEquals(1, rest.size());
        HeartRateRecord record = rest.get(0);
        assertEquals(id, record.getId());
        assertEquals(72, (int) record.getHeartRate());
        assertEquals("morning", record.getNote());
        assertEquals(Arrays.asList(0.5, -0.25), record.getReadings());

        // An empty key is expected to match every type, so both records come back.
        assertEquals(2, onDatabaseThread(() -> repository.queryByKey("")).size());
        // The range 1500 to 2500 holds only the record at time 2000, so one record is expected.
        assertEquals(1, onDatabaseThread(() -> repository.queryRecords(1500, 2500, null, 0)).size());
        assertEquals(95, (int) onDatabaseThread(repository::getNewest).getHeartRate());

        // The block returns null so the lambda is a Callable, which onDatabaseThread takes.
        onDatabaseThread(() -> { repository.update(id, "evening", "st_after_ex"); return null; });
        // The update moved the record to the new key, so it is found there with its new note.
        assertEquals("evening", ((HeartRateRecord) onDatabaseThread(() -> repository.queryByKey("st_after_ex")).get(0)).getNote());
        onDatabaseThread(() -> { repository.delete(id); return null; });
        assertTrue(onDatabaseThread(() -> repository.queryByKey("st_after_ex")).isEmpty());
    }
}
