/*
 * Reads a buffer of payloads, each framed by a type and a size. When a static check accepts a
 * payload, its payLoadSize bytes go to trackOutput, followed by a call carrying timeUs and that
 * size. The constructor declares the track format as application/eia-608.
 */
package tv.iptv.extractor;

import com.google.android.a.d.m;
import com.google.android.a.i.l;
import com.google.android.a.s;

public class Eia608Extractor extends BaseExtractor {

  public Eia608Extractor(m trackOutput) {
    super(trackOutput);
    trackOutput.a(s.a(null, "application/eia-608", -1, -1L, null));
  }

  @Override
  public void seek() {
  }

  @Override
  public void consume(l source, long timeUs, boolean isKeyframe)
  {
    int payLoadSize = 0, payLoadType = 0;
    int value;

    while(source.b() > 1) {
      //Read type and size
      payLoadType = 0;
      // Each field adds up bytes until it reads one that is not 0xFF, so the bytes FF FF 04 give
      // 255 + 255 + 4 = 514.
      do {
        value = source.f();
        payLoadType += value;
      } while (value == 0xFF);
      payLoadSize = 0;
      do {
        value = source.f();
        payLoadSize += value;
      } while (value == 0xFF);

      //Read data
      if(com.google.android.a.g.a.e.a(payLoadType, payLoadSize, source)) {
        trackOutput.a(source, payLoadSize);
        trackOutput.a(timeUs, 1, payLoadSize, 0, null);
      }
      else source.c(payLoadSize);
    }
  }
}
