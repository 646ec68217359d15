/*
 * Supplies per-scan quality, the next scan number to decode, and whether decoding is progressive.
 */
package app.image.decode;

import com.facebook.imagepipeline.image.QualityInfo;

/**
 * Configuration for progressive jpeg decoding.
 */
public interface ProgressiveScanConfig {

  public QualityInfo getQualityInfo(int scanNumber);

  public int getNextScanNumber(int scanNumber);

  public boolean isProgressive();
}
