package app.image.decode;

import com.facebook.common.internal.Closeables;
import com.facebook.common.internal.Preconditions;
import com.facebook.common.internal.Throwables;
import com.facebook.common.memory.ByteArrayPool;
import com.facebook.common.memory.PooledByteArrayBufferedInputStream;
import com.facebook.common.util.StreamUtil;
import com.facebook.imagepipeline.image.EncodedImage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple state machine based jpeg parsing.
 *
 * <p>The parser walks the JPEG markers of the data and records the offsets of the start of scan
 * (SOS) and end of image (EOI) markers, so that the end of the best scan found so far is known.
 * Segments with a length field are skipped.
 *
 * <p>Parser states: 0 expects the 0xFF of the start of image marker, 1 expects its type byte,
 * 2 searches for the next marker, 3 reads a marker type byte, 4 and 5 read the two length bytes
 * of a segment, 6 means parsing has stopped.
 */
public class ProgressiveJpegParser {
  private final ByteArrayPool bufferPool;

  // The position of the end of the most recently found scan
  // relative to the beginning of the stream.
  private int parsedScanOffset;

  // The number of scans found.
  private int detectedScanCount;

  // Total number of bytes that have been cumulatively parsed to search for scans
  private int bytesRead;

  // Current state of the marker state machine.
  private int parserState;
  /**
   * Previous byte. In state 5 it supplies the high half of the segment length.
   */
  private int lastByte;
  /**
   * Set when EOI is read and cleared when another byte arrives. hasReachedEoi reports it.
   */
  private boolean pendingEoi;

  /**
   * Index of the newest recorded marker, starting at 0 for the first one.
   */
  private int scanNumber;

  /**
   * Constructs a new ProgressiveJpegParser.
   *
   * @param bufferPool the byte buffer
   */
  public ProgressiveJpegParser(ByteArrayPool bufferPool) {
    this.bufferPool = Preconditions.checkNotNull(bufferPool);
    bytesRead = 0;
    lastByte = 0;
    detectedScanCount = 0;
    parsedScanOffset = 0;
    scanNumber = 0;
    parserState = 0;
  }

  /**
   * Resumes from the saved state and reads until the data ends or parsing stops. Returns true only
   * if this call recorded a new marker and parsing has not stopped.
   */
  private boolean parseMarkers(InputStream inputStream) {
    int prevScan = scanNumber;

    try {
      while (parserState != 6) {
        int curByte = inputStream.read();
        if (curByte == -1) {
          // Reaching the end of the current data is not an error. State and counters carry over to
          // the next parse call with more bytes.
          return (parserState != 6) && (scanNumber != prevScan);
        }
        bytesRead++;

        // A byte after the end of image marker stops the parser.
        if (pendingEoi) {
          parserState = 6;
          pendingEoi = false;
          // Returns false even if this same call recorded a marker earlier.
          return false;
        }

        switch (parserState) {
          case 0:
            // Expecting the 0xFF of the start of image marker.
            if (curByte == 255) {
              parserState = 1;
            } else {
              parserState = 6;
            }
            break;

          case 1:
            // Expecting the start of image type byte (0xD8).
            if (curByte == 216) {
              parserState = 2;
            } else {
              parserState = 6;
            }
            break;

          case 2:
            // Searching for the next 0xFF.
            if (curByte == 255) {
              parserState = 3;
            }
            break;

          case 3:
            if (curByte == 255) {
              // Fill byte, still waiting for the marker type.
              parserState = 3;
            } else if (curByte == 0) {
              // Stuffed byte, not a marker.
              parserState = 2;
            } else if (curByte == 217) {
              // End of image marker (0xD9): record the offset of this marker.
              pendingEoi = true;
              // bytesRead already counts both marker bytes, so subtracting 2 gives the offset of
              // the 0xFF. For example, with 0xFF at 100, bytesRead is 102 and the offset is 100.
              recordScanStart(bytesRead - 2);
              parserState = 2;
            } else {
              if (curByte == 218) {
                // Start of scan marker (0xDA).
                recordScanStart(bytesRead - 2);
              }
              if (hasLengthSegment(curByte)) {
                parserState = 4;
              } else {
                parserState = 2;
              }
            }
            break;

          case 4:
            parserState = 5;
            break;

          case 5:
            // Skip the segment; its length includes the two length bytes.
            int len = (lastByte << 8) + curByte - 2;
            StreamUtil.skip(inputStream, len);
            bytesRead += len;
            parserState = 2;
            break;

          default:
            // Not reachable: states 0 to 5 have cases above, and state 6 ends the loop first.
            Preconditions.checkState(false);
        }

        // Save last byte for length segment calculations.
        lastByte = curByte;
      }
    } catch (IOException ioe) {
      Throwables.propagate(ioe);
    }

    return parserState != 6 && (scanNumber != prevScan);
  }

  /**
   * Certain JPEG segments have a 2-byte length following them. Enumerate the marker types without
   * one here (TEM, RST0 to RST7, SOI and EOI).
   *
   * @param curByte type byte
   * @return true if the next two bytes are a length segment.
   */
  private static boolean hasLengthSegment(int curByte) {
    if (curByte == 1) return false;
    if (curByte >= 208 && curByte <= 215) return false;
    if (curByte == 217 || curByte == 216) return false;
    return true;
  }

  /**
   * Records the marker start offset (relative to beginning of stream)
   */
  private void recordScanStart(int pos) {
    // The offset is not recorded for the first marker found.
    if (detectedScanCount > 0) {
      // parsedScanOffset stays 0 until the second marker. From then on it points at the newest SOS
      // or EOI marker, which is where the scan before it ends.
      parsedScanOffset = pos;
    }
    detectedScanCount++;
    scanNumber = detectedScanCount - 1;
  }

  /**
   * @return The offset of the end of the best scan found in the parsed data.
   */
  public int getBestScanEndOffset() {
    return parsedScanOffset;
  }

  /**
   * Gets the index of the best scan.
   *
   * @return Index of the best scan found so far. 0 if none found yet.
   */
  public int getBestScanNumber() {
    return scanNumber;
  }

  /**
   * Returns if we have reached end of image.
   *
   * @return True if we reached end of image. False otherwise.
   */
  public boolean hasReachedEoi() {
    return pendingEoi;
  }

  /**
   * Parses the data of the image that was not parsed yet, looking for scans.
   *
   * @param encodedImage the data send to the decoder
   * @return True if the new data triggered a scan, false otherwise.
   */
  public boolean parse(EncodedImage encodedImage) {
    if (parserState == 6) {
      // Parsing already stopped, we can return right away
      return false;
    }

    // Returns false when there is nothing new to parse, including when the image is smaller than
    // what was already parsed.
    if (encodedImage.getSize() <= this.bytesRead) {
      return false;
    }

    // Read the image bytes through a pooled buffer, skipping what was already parsed
    PooledByteArrayBufferedInputStream pooledByteBuffer =
        new PooledByteArrayBufferedInputStream(
            encodedImage.getInputStream(),
            (byte[]) this.bufferPool.get(16384),
            this.bufferPool);
    // Each call receives the whole data, so the part already parsed is skipped. The stream gets
    // the pool along with its 16384-byte buffer, and it is always closed in finally.
    try {
      StreamUtil.skip(pooledByteBuffer, this.bytesRead);
      return this.parseMarkers(pooledByteBuffer);
    } catch (IOException ioe) {
      Throwables.propagate(ioe);
      return false;
    } finally {
      Closeables.closeQuietly(pooledByteBuffer);
    }
  }
}
