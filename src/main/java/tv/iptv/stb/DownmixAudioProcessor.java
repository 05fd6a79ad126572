/*
 * Processes 16-bit PCM buffers, optionally folding more than two input channels down to stereo and
 * optionally running AutoGainController over the result in place. a(int, int, int) stores the
 * format and decides whether the processor is active. a(ByteBuffer) consumes input into a reused
 * outputBuffer, and f() hands that buffer out once. e() marks the end of input; h() resets
 * progress, and i() resets the whole configuration.
 */
package tv.iptv.stb;

import android.media.AudioFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DownmixAudioProcessor implements com.google.android.exoplayer2.b.g {

    private final short downmixCoefficient = 2896;
    AutoGainController autoGain = null;


  private ByteBuffer outputBuffer;
  /**
   * Points at outputBuffer itself, not a copy, so a later a(ByteBuffer) overwrites data that f()
   * returned but the caller has not yet read.
   */
  private ByteBuffer pendingOutput;
  private int channelCount;
  private int sampleRate;
  private boolean downmixEnabled;
  private boolean needsMix;
  private boolean active;
  private boolean inputEnded;

  /**
   * Creates a new downmix audio processor.
   */
  public DownmixAudioProcessor() {
    outputBuffer = a;
    pendingOutput = a;
    channelCount = -1;
    sampleRate = -1;
    this.downmixEnabled = false;
    this.needsMix = false;
    // These arguments give a gain between 1.0 (maxl 1) and 10.0, a peak ceiling of 32000, a target
    // and sensitivity of 28000, and a step limit of 0.05 of unity per block.
    autoGain = new AutoGainController(10, 1, (short)32000, (short)28000, (short)28000, (short)500);
  }

  /**
   * Enables or disables the downmix.
   * @param enable true to enable downmix.
   */
  public void setDownmixEnabled(boolean enable) {
    // Read when a(int, int, int) runs and also live by b(), so changing it after configuration
    // changes the output channel count that a(ByteBuffer) sizes for.
    this.downmixEnabled = enable;
  }

  /**
   * Sets whether we will apply the amplification or not
   * @param apply true to apply amplification
   */
  public void setNeedsMix(boolean apply) {
    this.needsMix = apply;
  }

  @Override
  public boolean a() {
    return active;
  }

  @Override
  public boolean a(int sampleRate, int channelCount, int encoding)
      throws com.google.android.exoplayer2.b.g.a_2 {
    // Only active when amplification is wanted or there are more than 2 channels to downmix
    if (!needsMix && (!downmixEnabled || channelCount <= 2)) {
      active = false;
      return false;
    }
    // The encoding check runs only once the processor is going to be active; an inactive
    // configuration accepts any encoding.
    if (encoding != AudioFormat.ENCODING_PCM_16BIT) {
      throw new com.google.android.exoplayer2.b.g.a_2(sampleRate, channelCount, encoding);
    }

    this.sampleRate = sampleRate;
    this.channelCount = channelCount;
    active = true;
    return true;
  }

  @Override
  public int b() {
    // Gives 2 when downmixing more than two channels; otherwise it gives the input count, which is
    // -1 before configuration.
    return (!downmixEnabled || channelCount <= 2) ? channelCount : 2;
  }

  @Override
  public int c() {
    return 2;
  }

  @Override
  public int d() {
    return sampleRate;
  }

  /**
   * Reads frames of srcChannelCount little-endian samples in the order L, R, C, LFE, BL, BR and
   * writes one 4-byte stereo frame per input frame. Channels past the sixth are skipped and a
   * partial trailing frame is ignored. It returns the number of bytes written, or srcLimit when
   * the channel count is not positive.
   */
  private int downmix(byte[] src, int srcFrom, byte[] dst, int dstOffset,
                      int srcChannelCount, int srcLimit) {
    int srcOffset = 0, dstLimit = 0;
    if(srcChannelCount > 0) {
        dstLimit = 0;
        int x, y, z;
        for(; srcOffset + (srcChannelCount<<1) <= srcLimit;
              srcOffset += (srcChannelCount<<1))
        {
            short L=0, R=0, C=0, LFE=0, BL=0, BR=0;
            L = (short)(src[srcFrom + srcOffset] & 255 | src[srcFrom + srcOffset + 1] << 8);
            if(srcChannelCount >= 2) R = (short)(src[srcFrom + srcOffset + 2] & 255 | src[srcFrom + srcOffset + 3] << 8);
            if(srcChannelCount >= 3) C = (short)(src[srcFrom + srcOffset + 4] & 255 | src[srcFrom + srcOffset + 5] << 8);
            if(srcChannelCount >= 4) LFE = (short)(src[srcFrom + srcOffset + 6] & 255 | src[srcFrom + srcOffset + 7] << 8);
            if(srcChannelCount >= 5) BL = (short)(src[srcFrom + srcOffset + 8] & 255 | src[srcFrom + srcOffset + 9] << 8);
            if(srcChannelCount >= 6) BR = (short)(src[srcFrom + srcOffset + 10] & 255 | src[srcFrom + srcOffset + 11] << 8);

            // Centre and LFE go to both sides at about 0.707 (2896 / 4096), in 12-bit fixed point
            y = downmixCoefficient * LFE + downmixCoefficient * C;
            // For example, L 10000 with C 4096 gives (10000 << 12) + 2896 * 4096 = 52822016, and
            // >> 12 gives 12896 on the left.
            x = (BL << 12) + ((L << 12) + y);
            z = (BR << 12) + (y + (R << 12));
            L = clamp16(x >> 12);
            R = clamp16(z >> 12);
            dst[dstOffset + dstLimit] = (byte) (L & 255);
            dst[dstOffset + dstLimit + 1] = (byte) (L >> 8);
            dst[dstOffset + dstLimit + 2] = (byte) (R & 255);
            dst[dstOffset + dstLimit + 3] = (byte) (R >> 8);

            dstLimit += (2<<1);
        }
    }
    else dstLimit = srcLimit;
    return dstLimit;
  }

  private short clamp16 (int value) {
      // The two shifts agree only when value fits in 16 bits. Otherwise value >> 31 is 0 or -1,
      // and XOR with 32767 yields 32767 or -32768.
      return ((value>>15) ^ (value>>31)) == 0 ? (short) value : (short)((value>>31) ^ Short.MAX_VALUE);
  }

  @Override
  public void a(ByteBuffer buffer) {
      int srcOffset = buffer.position(), srcLimit = buffer.limit();
      // Output size comes from whole input frames: 1200 bytes of 6-channel input is 100 frames,
      // which is 100 * 2 * 2 = 400 bytes when downmixing.
      int dstLimit = ((srcLimit - srcOffset) / (channelCount<<1)) * b() * 2;
      // Input shorter than one frame gives 0, and the buffer is then left unconsumed.
      if (dstLimit > 0) {
          // Expand outputBuffer if necessary, and update buffer limit and position.
          if (outputBuffer.capacity() < dstLimit) {
              outputBuffer = ByteBuffer.allocate(dstLimit).order(ByteOrder.LITTLE_ENDIAN);
          } else {
              outputBuffer.clear();
          }
          outputBuffer.limit(dstLimit);
          outputBuffer.position(0);

          // Apply the downmix.
          ByteBuffer srcBuffer;
          if(buffer.hasArray()) {
            srcBuffer = buffer;
          }
          else {
              // Copy into a heap buffer so the samples can be read as an array
              srcBuffer = ByteBuffer.allocate(srcLimit - srcOffset);
              buffer.get(srcBuffer.array(), srcBuffer.arrayOffset(), srcLimit - srcOffset);
              // The original buffer is marked consumed here, and the offsets are rebased onto the
              // copy.
              buffer.position(srcLimit);
              srcBuffer.position(0);
              srcLimit = srcLimit-srcOffset;
              srcOffset = 0;
          }
          if (this.downmixEnabled && channelCount > 2) {
              downmix(srcBuffer.array(), srcBuffer.arrayOffset() + srcOffset, outputBuffer.array(),
                      outputBuffer.arrayOffset(), channelCount, srcLimit - srcOffset);
          } else {
              outputBuffer.put(srcBuffer.array(), srcBuffer.arrayOffset() + srcOffset, dstLimit);
              // put advanced the position, so it is reset here. The downmix path writes the array
              // directly and leaves the position at 0.
              outputBuffer.position(0);
          }

          // Gain is applied in place to the output bytes, using the output channel count so that
          // its ramp counts stereo frames after a downmix.
          if(this.needsMix)
              autoGain.process(b(), outputBuffer.array(), outputBuffer.arrayOffset(), dstLimit);
          // For array-backed input this consumes the caller's buffer; for a copy it only moves the
          // copy's position.
          srcBuffer.position(srcLimit);
          // Prepare for output.
          pendingOutput = outputBuffer;
      }
  }

  @Override
  public void e() {
    inputEnded = true;
  }

  @Override
  public ByteBuffer f() {
    // Hands out the pending buffer once and replaces it with a, so a second call returns a until
    // more input is processed.
    ByteBuffer output = pendingOutput;
    pendingOutput = a;
    return output;
  }

  @Override
  public boolean g() {
    // Reports done only after e() marked the end of input and f() has taken the last output.
    return inputEnded && pendingOutput == a;
  }

  @Override
  public void h() {
    pendingOutput = a;
    inputEnded = false;
  }

  @Override
  public void i() {
    // Beyond what h() clears, this returns to the unconfigured state, and active stays false until
    // a(int, int, int) runs again.
    h();
    outputBuffer = a;
    channelCount = -1;
    sampleRate = -1;
    active = false;
  }

}
