/*
 * Maps progressive JPEG scan numbers to quality info and to the next scan worth decoding, using a
 * pluggable ScanSpecSource that supplies a list of scan numbers and a scan count. With no list,
 * every scan is taken in turn; with a list, decoding jumps to the next listed scan above the
 * current one. The no-argument constructor uses a source with an empty list and a count of zero,
 * so every scan is good quality and scans advance one by one.
 */
package app.image.decode;

import com.facebook.common.internal.Preconditions;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.image.QualityInfo;

import java.util.Collections;
import java.util.List;

/**
 * Basic progressive jpeg decoding parameters.
 */
public class DefaultProgressiveConfig implements ProgressiveScanConfig {

  private final ScanSpecSource scanSpecSource;

  public interface ScanSpecSource {
    public List getScanList();

    public int getScanCount();
  }

  private static class EmptyScanSpecSource implements ScanSpecSource {
    @Override
    public List getScanList() {
      return Collections.EMPTY_LIST;
    }

    @Override
    public int getScanCount() {
      return 0;
    }
  }

  /**
   * Construct a progressive jpeg configuration with no scans.
   */
  public DefaultProgressiveConfig() {
    this(new EmptyScanSpecSource());
  }

  /**
   * Construct a progressive jpeg configuration.
   */
  public DefaultProgressiveConfig(ScanSpecSource scanSpecSource) {
    // A null source is rejected here, so later calls never need to check for it.
    this.scanSpecSource = Preconditions.checkNotNull(scanSpecSource);
  }

  @Override
  public QualityInfo getQualityInfo(int scanNumber) {
    // Good quality starts once the scan number reaches the source's count; with a count of 3,
    // scans 0 to 2 are not good and scan 3 is. A count of 0 makes every scan good.
    boolean isGoodQuality = scanNumber >= scanSpecSource.getScanCount();
    return ImmutableQualityInfo.of(scanNumber, isGoodQuality, false);
  }

  @Override
  public int getNextScanNumber(int scanNumber) {
    List scanList = scanSpecSource.getScanList();
    if (scanList == null || scanList.isEmpty()) {
      // Without a list, each scan follows the last, so 3 gives 4.
      scanNumber += 1;
    } else {
      // The first entry larger than scanNumber wins, so with [1, 4, 7] and scanNumber 4 the result
      // is 7; entries must be Integers or the cast throws.
      for (int i = 0; i < scanList.size(); i++) {
        if ((Integer) scanList.get(i) > scanNumber) {
          return (Integer) scanList.get(i);
        }
      }
      // When no entry is larger, Integer.MAX_VALUE is returned.
      scanNumber = Integer.MAX_VALUE;
    }
    return scanNumber;
  }

  @Override
  public boolean isProgressive() {
    return true;
  }
}
