// Host stand-in (Kingdee platform): the image file service's extension, giving a stored image's url.
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {
    public static FileServiceExtFactory getImageFileServiceExt() {
        return new FileServiceExtFactory();
    }

    /** The url of a path of the image file service. */
    public String getRealPath(String path) {
        return "image:" + path.replaceAll("/+", "/");
    }
}
