// Host stand-in (Kingdee platform): the print service; keeps a PDF in the temp file cache and gives its url.
package kd.bos.servicehelper.print;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.LocaleString;

public class NotePrintService {
    public String createPdfUrl(LocaleString name, byte[] pdf) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().put(name + ".pdf", pdf);
    }
}
