package tv.iptv.extractor;

import java.util.Arrays;

/**
 * Assembles the data for a single NAL unit.
 */
final class NalUnitTargetBuffer {

  private boolean writing;
  private boolean completed;
  public int position;
  public byte[] dataBuffer;
  private final int targetType;

  public NalUnitTargetBuffer(int targetType, int initialBufferSize) {
    this.targetType = targetType;
    // The first three bytes hold a 0x00 0x00 0x01 start code. A new array is zero-filled, so only
    // index 2 is set.
    dataBuffer = new byte[3 + initialBufferSize];
    dataBuffer[2] = 1;
  }

  /**
   * Called to indicate that a unit is being fed.
   * @param type The type of the unit.
   */
  public void startFill(int type) {
    com.google.android.a.i.b_2.b(!writing);
    writing = (type == targetType);
    if (writing) {
      // Each target unit is written after the three-byte prefix, so the prefix stays in the
      // buffer.
      position = 3;
      completed = false;
    }
  }

  /**
   * Adds data to the buffer for the current unit.
   * This method has no effect if {@link #startFill} hasn't been called, or if the unit is not the
   * target type.
   */
  public void appendData(byte[] data, int offset, int limit) {
    if (writing) {
      int readLength = limit - offset;
      if (dataBuffer.length < position + readLength) {
        // Grows to twice the needed size. At position 3 with 100 more bytes, 103 are needed and
        // 206 are allocated.
        dataBuffer = Arrays.copyOf(dataBuffer, (position + readLength) * 2);
      }
      System.arraycopy(data, offset, dataBuffer, position, readLength);
      position += readLength;
    }
  }

  /**
   * Returns true if a unit has finished and its data is available.
   */
  public boolean isCompleted() {
    return completed;
  }

  /**
   * Called to indicate that a unit has ended. If it is the target type, returns whether the unit
   * has been completely read. In this case the unit's data is available in {@link #dataBuffer} at
   * {@code [0 <= i < }{@link #position}{@code )}.
   *
   * @param discardPadding The number of bytes to discard from the end of the NAL unit.
   * @return Whether the unit has been completely read.
   */
  public boolean endFill(int discardPadding) {
    boolean wasWriting = writing;
    if (writing) {
      // Drops the last discardPadding bytes already appended to the unit.
      position -= discardPadding;
      writing = false;
      completed = true;
    }
    return wasWriting;
  }

}
