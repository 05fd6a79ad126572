package tv.iptv.extractor;

import com.google.android.a.d.m;
import com.google.android.a.i.l;

/**
 * Base of the stream payload extractors: keeps the track output the extracted samples go to.
 */
public abstract class BaseExtractor {

  protected final m trackOutput;

  public BaseExtractor(m trackOutput) {
    this.trackOutput = trackOutput;
  }

  public abstract void seek();

  public abstract void consume(l source, long timeUs, boolean isKeyframe);
}
