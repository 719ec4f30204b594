/*
 * Collects the bytes of a header that begins at start code 176, driven by a state machine that
 * moves through states 0 to 4 as successive start code values arrive. processStartCode is called
 * for each start code found. While started, appendData copies payload bytes and the three-byte
 * prefix into a growable buffer. After the code in the 32 to 47 range, a 179 or 181 code trims the
 * passed bytes, stops collecting and returns true. An unexpected code logs a warning and resets.
 */
package app.core;

import java.util.Arrays;

import timber.log.Timber;

public final class H263StartCodeScanner {
   public static final byte[] START_CODE_PREFIX;
   public byte[] buffer = new byte[128];
   public int pictureStart;
   public int position;
   public int state;
   public boolean started;

   static {
      byte[] prefix = new byte[]{(byte)0, (byte)0, (byte)1};
      START_CODE_PREFIX = prefix;
   }

   public H263StartCodeScanner(int initialCapacity) {
   }

   public final void appendData(byte[] data, int offset, int limit) {
      if (this.started) {
         // limit arrives as an end index, and subtracting offset turns it into a byte count, so
         // appendData(d, 4, 10) copies six bytes.
         limit -= offset;
         byte[] current = this.buffer;
         int capacity = current.length;
         int required = this.position + limit;
         if (capacity < required) {
            // Grows to twice the needed size, e.g. 120 bytes held plus 20 new needs 140 and
            // allocates 280, so repeated appends rarely reallocate.
            this.buffer = Arrays.copyOf(current, required + required);
         }

         System.arraycopy(data, offset, this.buffer, this.position, limit);
         this.position += limit;
      }
   }

   /**
    * Returns true only when the header is complete; bytesAlreadyPassed is taken off position so
    * the collected length ends before those bytes.
    */
   public final boolean processStartCode(int startCodeValue, int bytesAlreadyPassed) {
      int currentState = this.state;
      if (currentState != 0) {
         if (currentState != 1) {
            if (currentState != 2) {
               if (currentState != 3) {
                  if (startCodeValue == 179 || startCodeValue == 181) {
                     this.position -= bytesAlreadyPassed;
                     this.started = false;
                     return true;
                  }
               } else if ((startCodeValue & 240) != 32) {
                  Timber.tag("H263Reader").w("Unexpected start code value");
                  this.reset();
               } else {
                  // Records the buffer offset at which state 4 began.
                  this.pictureStart = this.position;
                  this.state = 4;
               }
            } else if (startCodeValue <= 31) {
               this.state = 3;
            } else {
               Timber.tag("H263Reader").w("Unexpected start code value");
               this.reset();
            }
         } else if (startCodeValue != 181) {
            Timber.tag("H263Reader").w("Unexpected start code value");
            this.reset();
         } else {
            this.state = 2;
         }
      } else if (startCodeValue == 176) {
         this.state = 1;
         this.started = true;
      }

      // The start code prefix belongs to the collected data while a header is being read.
      this.appendData(START_CODE_PREFIX, 0, 3);
      return false;
   }

   /**
    * With started false, appendData ignores data until a 176 code in state 0 starts collecting
    * again.
    */
   public final void reset() {
      this.started = false;
      this.position = 0;
      this.state = 0;
   }
}
