/*
 * Turns a time-ordered stream of amplitude samples into beat times and a beats-per-minute
 * estimate. addSample stores each raw sample and runs a rise/fall state machine. Each turning
 * point it finds goes to addPair, which merges small wiggles and keeps rising edges. addPair then
 * interpolates each edge's mid-level crossing from the raw samples, filters weak or level-jumping
 * edges, and derives bpm from a trimmed window of recent intervals, reporting through the
 * listener. collectBeats later passes the raw samples between the refractory mark and the last
 * beat to SignalTrendAnalyzer.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;

public class BeatTracker {

    /**
     * May stay null; every callback in addPair is guarded by a null check.
     */
    public BeatListener listener;
    public long lastBeatTime;
    public long refractoryEnd;
    /**
     * currentState holds one of these three codes; 0 means no direction is known yet.
     */
    public int stateFalling = -1;
    public int stateIdle = 0;
    public int stateRising = 1;
    public int pendingBeats = 0;
    public int bpmCount = 0;
    /**
     * One entry per candidate that reaches the bpm decision in addPair, including rejected ones
     * stored with their bpm.
     */
    public long[] bpmTimes = new long[12500];
    public int[] bpmValues = new int[12500];
    public int bpm = 0;
    public int windowSum = 0;
    /**
     * Number of samples counted in the previous one-second window of addSample, which bounds
     * maxBpm.
     */
    public int lastSampleCount = 30;
    public int currentState = 0;
    public int minSamples = 5;
    public int hitCount = 0;
    public int lastBeatIndex = -1;
    public int sampleCount = 0;
    public long windowStart = 0L;
    public long prevSampleTime = 0L;
    public int windowSize = 0;
    public int historyLen = 0;
    public int pendingCount = 0;
    public int maxBpm;
    public final int maxWindow;
    public final int minWindow;
    public int peakCount;
    public int scanIndex;
    public int maxIntervalSum;
    public int minBeats;
    public int maxBpmLimit;
    public long maxSpan;
    public int maxDeviation;
    public int minValidBpm;
    public int bufferLen;
    public long[] bufferTimes;
    public int[] bufferValues;
    public long maxInterval;
    public long minInterval;
    public int historyCount;
    public long[] sampleTimes;
    public int[] sampleValues;
    public int windowSeconds;
    /**
     * Scratch space for sorting; only the first maxWindow (30) slots are used.
     */
    public final int[] sortBuffer;
    public int divisor;
    /**
     * Running span in ms of accepted intervals since the last rejection; zero means no valid run
     * is open.
     */
    public int pendingInterval;
    public int pairCount;
    public long[] pairTimes;
    public int[] pairValues;
    public int amplitudeFactor;
    public int candidateCount;
    public int minCandidateGap;
    public int thresholdPercent;
    /**
     * Slot k holds the gap between candidates k-1 and k, so slot 0 is never written.
     */
    public int[] intervalsMs;
    public int[] candidateAmplitudes;
    public long[] candidateTimes;
    public int[] candidateLevels;

    public BeatTracker() {
        // maxBpmLimit is still 0 here; maxBpm is recomputed once per second in addSample
        maxBpm = maxBpmLimit;
        maxWindow = 30;
        minWindow = 4;
        peakCount = 0;
        scanIndex = 0;
        maxIntervalSum = 15000;
        minBeats = 1;
        maxBpmLimit = 190;
        maxSpan = 1500L;
        maxDeviation = 200;
        minValidBpm = 30;
        bufferLen = 0;
        bufferTimes = new long[12500];
        bufferValues = new int[12500];
        maxInterval = 0L;
        minInterval = 1000L;
        historyCount = 0;
        sampleTimes = new long[50000];
        sampleValues = new int[50000];
        windowSeconds = 6;
        sortBuffer = new int[100];
        divisor = 4;
        pendingInterval = 0;
        pairCount = 0;
        pairTimes = new long[12500];
        pairValues = new int[12500];
        amplitudeFactor = 5;
        candidateCount = 0;
        minCandidateGap = 1000;
        thresholdPercent = 50;
        intervalsMs = new int[12500];
        candidateAmplitudes = new int[12500];
        candidateTimes = new long[12500];
        candidateLevels = new int[12500];
        reset();
    }

    /**
     * Zeroes counters and cursors only; maxBpm, sampleCount, windowStart and prevSampleTime keep
     * their values.
     */
    public void reset() {
        historyCount = 0;
        bufferLen = 0;
        pairCount = 0;
        candidateCount = 0;
        bpmCount = 0;
        currentState = 0;
        scanIndex = 0;
        windowSize = 0;
        hitCount = 0;
        historyLen = 0;
        pendingCount = 0;
        pendingBeats = 0;
        pendingInterval = 0;
        lastBeatTime = 0L;
        refractoryEnd = 0L;
    }

    public void setListener(BeatListener l) {
        listener = l;
    }

    public ArrayList collectBeats() {
        	ArrayList results = new ArrayList();
        	// Takes samples from 400 ms after refractoryEnd to 200 ms before the last beat, e.g.
        	// refractoryEnd 5000 and lastBeatTime 12000 select times 5400 through 11800.
        	long limit = refractoryEnd + 400L;
        	long start = lastBeatTime - 200L;
        	// Sized like sampleTimes, so count can never exceed the scratch capacity.
        	double[] vals = new double[50000];
        	double[] times = new double[50000];
        	int count = 0;

        	for (int i = 0; i < historyCount; 
        	     i++) {
        	    boolean insideRegion = sampleTimes[i] >= limit && sampleTimes[i] <= start;

        	    if (insideRegion) {
        	        vals[count] = sampleValues[i]; 
        	        times[count] = sampleTimes[i] / 1000.0; 
        	        count++;
        	    }
        	}
        	SignalTrendAnalyzer analyzer = new SignalTrendAnalyzer();
        	// Trims the scratch arrays to the selected samples before analysis.
        	double[] cleanVals = Arrays.copyOf(vals, count);
        	double[] cleanTimes = Arrays.copyOf(times, count);

        	return analyzer.analyze(cleanVals, cleanTimes);
    }

    /**
     * Receives each turning point (alternating peak and trough) and works on the last four kept in
     * pairValues; bufferTimes/bufferValues keep every point unmerged.
     */
    public final void addPair(long t, int v) {
        bufferTimes[bufferLen] = t;
        bufferValues[bufferLen] = v;
        
        pairTimes[pairCount] = t;
        pairValues[pairCount] = v;
    
        bufferLen++;
        pairCount++;
        if (pairCount < 4) return;
        
        int d1 = pairValues[pairCount-4] - pairValues[pairCount-3];
        int d2 = pairValues[pairCount-3] - pairValues[pairCount-2];
        int d3 = pairValues[pairCount-2] - pairValues[pairCount-1];
        long span = (pairTimes[pairCount-3] - pairTimes[pairCount-4]) + 
                    (pairTimes[pairCount-2] - pairTimes[pairCount-3]);

        // Drop a small, short wiggle between two larger swings
        if (Math.abs(d2) < Math.abs(d1 / divisor) && span < maxSpan) {
            // Example: values 100, 10, 14, 0 give d1 90, d2 -4, d3 14; 4 < 22 and 14 >= 4, so slot
            // n-3 takes 0 and the series becomes 100, 0.
            if (Math.abs(d3) >= Math.abs(d2)) {
                pairValues[pairCount-3] = pairValues[pairCount-1];
                pairTimes[pairCount-3] = pairTimes[pairCount-1];
            }
            // Removing two entries keeps the peak/trough alternation intact.
            pairCount = pairCount - 2;
            return;
        }
        
        if (d1 >= 0) {
            return; // only rising edges mark a beat
        }
        
        // scanIndex only moves forward, so an edge starting at or before the cursor's sample is
        // skipped rather than rescanned.
        if (sampleTimes[scanIndex] >= pairTimes[pairCount-4]) {
            return;
        }
        
        // Mid level between the trough at n-4 and the peak at n-3.
        int refT = (pairValues[pairCount-4] + pairValues[pairCount-3]) / 2;
        while (scanIndex < historyCount && sampleTimes[scanIndex] < pairTimes[pairCount-4]) {
            scanIndex++;
        }
        // Stops at the first raw sample at or above the mid level; scanIndex-1 is then the last
        // sample below it.
        while (scanIndex < historyCount && sampleValues[scanIndex] < refT) {
            scanIndex++;
        }
        // Example: samples (1000 ms, 40) and (1020 ms, 60) with refT 50 give 10*1000/20 = 500,
        // then 500*20/1000 = 10, so beatTime 1010; a zero difference is forced to 1 to avoid
        // dividing by zero.
        int ampDiff = sampleValues[scanIndex] - sampleValues[scanIndex - 1];
        if (ampDiff == 0) ampDiff = 1;
        // Interpolate the time at which the rising edge crosses its mid level
        long beatTime = sampleTimes[scanIndex - 1] + (refT - sampleValues[scanIndex - 1]) * 1000 / ampDiff
                * (sampleTimes[scanIndex] - sampleTimes[scanIndex - 1]) / 1000L;
        int amplitude = pairValues[pairCount-3] - pairValues[pairCount-4];

        candidateTimes[candidateCount] = beatTime;
        candidateLevels[candidateCount] = refT;
        candidateAmplitudes[candidateCount] = amplitude;
        candidateCount++;
        if (candidateCount == 1) return;

        // Ignore a weak edge that follows the previous one too closely
        if (candidateAmplitudes[candidateCount - 2] * thresholdPercent / 100 > amplitude
                && beatTime - candidateTimes[candidateCount - 2] < minCandidateGap) {
            // Example: previous amplitude 100, this one 40, gap 600 ms: 50 > 40 and 600 < 1000, so
            // the candidate is dropped.
            candidateCount--;
            return;
        }

        int interval = (int) (beatTime - candidateTimes[candidateCount - 2]);
        intervalsMs[candidateCount - 1] = interval;
        if (listener != null) {
            listener.onCandidate(beatTime, interval);
        }

        // A baseline jump larger than five times the edge height, e.g. levels 50 and 200 with
        // amplitude 20, ends the current run.
        if (Math.abs(candidateLevels[candidateCount - 2] - candidateLevels[candidateCount - 1])
                > Math.abs(amplitude) * amplitudeFactor) {
            if (listener != null) {
                listener.onBpm(0, pendingInterval, 0);
            }
            pendingInterval = 0;
            return;
        }

        bpm = 0;
        windowSum = 0;
        // Needs at least five candidates (four intervals); otherwise the loop is skipped, bpm
        // stays 0 and is rejected below.
        int maxSize = Math.min(maxWindow, candidateCount - 1);
        for (int size = minWindow; size <= maxSize; size++) {
            // Copies the newest size intervals, which end at slot candidateCount-1.
            System.arraycopy(intervalsMs, candidateCount - size, sortBuffer, 0, size);
            Arrays.sort(sortBuffer, 0, size);

            // Trimmed mean without the smallest and largest interval
            int val = 0;
            for (int i = 1; i < size - 1; i++) {
                val += sortBuffer[i];
            }
            // size is at least 4, so the divisor is at least 2.
            int average = val / (size - 2);

            int trimCount1 = 0;
            int trimCount2 = 0;
            int keptSum = 0;
            for (int i = 0; i < size; i++) {
                if (Math.abs(sortBuffer[i] - average) > maxDeviation) {
                    trimCount1++;
                } else {
                    trimCount2++;
                    keptSum += sortBuffer[i];
                }
            }
            // More than one interval over 200 ms from the trimmed mean stops growth, keeping the
            // previous window's result; otherwise at least three intervals remain, so trimCount2
            // is never zero.
            if (trimCount1 > 1) {
                break;
            }
            // Example: 780, 800, 810, 820 give trimmed mean 805, all kept, sum 3210, integer mean
            // 802, 60000/802 rounds to 75 bpm.
            bpm = Math.round(60000.0F / (keptSum / trimCount2));
            windowSum = keptSum;
            windowSize = size;
            // Growth also stops once the kept intervals cover more than 15 s.
            if (keptSum > maxIntervalSum) {
                break;
            }
        }

        if (bpm >= minValidBpm && bpm <= maxBpm) {
            // A new run starts with the whole window span; refractoryEnd is set only once, to the
            // start of that first window.
            if (pendingInterval == 0) {
                pendingInterval = windowSum;
                if (refractoryEnd == 0L) {
                    refractoryEnd = beatTime - windowSum;
                }
            } else {
                pendingInterval += interval;
            }
            if (listener != null) {
                listener.onBpm(bpm, pendingInterval, 0);
                listener.onBeat(beatTime, interval);
            }
            lastBeatTime = beatTime;
        } else {
            if (listener != null) {
                listener.onBpm(0, pendingInterval, 0);
            }
            pendingInterval = 0;
        }

        // The bpm history is written for every candidate that gets past the level-jump check.
        bpmTimes[bpmCount] = beatTime;
        bpmValues[bpmCount] = bpm;
        bpmCount++;
    }

    public void addSample(long time, int amplitude) {
        try {
            sampleTimes[historyCount] = time;
        	sampleValues[historyCount] = amplitude;
            // Once more than 1000 ms has passed, the finished window's count sets maxBpm, e.g. 20
            // samples give 20*60/6 = 200, capped at 190.
            if (time - windowStart > 1000L) {
            
                lastSampleCount = sampleCount;
                sampleCount = 0;
                windowStart = time;
                
                maxBpm = Math.min(maxBpmLimit, 
                                          lastSampleCount * 60 / 
                                          windowSeconds);
                
                maxInterval = 0L;
                minInterval = 1000L;
            }
            sampleCount++;
            
            // The first sample has no predecessor, so it does not set the min/max sample spacing.
            if (prevSampleTime > 0L) {
               
                maxInterval = Math.max(maxInterval, time - prevSampleTime);
                minInterval = Math.min(minInterval, time - prevSampleTime);
            }
            
            prevSampleTime = time;            
            historyCount++;
            // Direction needs two samples.
            if (historyCount < 2) return;

            if (currentState == stateRising) {
                // A drop after a rise marks a peak
                if (sampleValues[historyCount-1] < sampleValues[historyCount-2]) {
                    // The turning point is the previous sample, the last one before the direction
                    // changed.
                    addPair(sampleTimes[historyCount-2], sampleValues[historyCount-2]);
                    currentState = stateFalling;
                }
            } else if (currentState == stateFalling) {
                // A rise after a drop marks a trough
                if (sampleValues[historyCount-1] > sampleValues[historyCount-2]) {
                    addPair(sampleTimes[historyCount-2], sampleValues[historyCount-2]);
                    currentState = stateRising;
                }
            } else if (sampleValues[historyCount-1] < sampleValues[historyCount-2]) {
                currentState = stateFalling;
            } else {
                currentState = stateRising;
            }
        }
        catch (Exception e) {
            // Any exception, such as an index past a fixed-size array, clears the counters so
            // recording restarts from the array starts.
            reset();
        }
	}

}
