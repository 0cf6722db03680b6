/*
 * Holds one overlay image as a native video frame with 4 bytes per pixel, either given as raw
 * bytes or loaded from an image file. loadImage resolves the path once (expanding symbols and
 * caching the result), decodes the file with ImageIO, repacks each pixel into blue, green, red,
 * alpha order with alpha scaled by opacity, and sets size and stride on videoFrame.
 * isImageFileUpdated compares the file's modification time with lastModDate, which is recorded at
 * each successful load. loadState remembers the last outcome so a failure warning and a recovery
 * message are logged only when the outcome changes. Every accessor except isTransparent
 * synchronizes on the private lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame {
    /**
     * Load outcomes kept in loadState; loadImage compares against them so it logs only when the
     * outcome changes.
     */
    public static final int LOADSTATE_INIT = 0x00;
    public static final int LOADSTATE_SUCCESS = 0x01;
    public static final int LOADSTATE_FAILURE = 0x02;
    /**
     * Carries the pixel bytes and the destination geometry; the dst getters and setters below just
     * forward to it.
     */
    public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
    public boolean enabled = true;
    public int index = 0;
    public String imagePath = null;
    /**
     * Cached result of resolveImagePath; reset to null whenever imagePath is set so the next
     * resolve re-expands it.
     */
    private String expandedImagePath = null;
    /**
     * Percent; a value below 100 scales each pixel's alpha when loadImage next runs.
     */
    public int opacity = 100;
    /**
     * -1 until the first good load, so an existing file counts as updated before anything has been
     * loaded.
     */
    public long lastModDate = -1;
    private Object lock = new Object();
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean checkForUpdates = false;
    /**
     * Set when opacity is at most 0 in the constructor, or when every pixel of a loaded image ends
     * with alpha 0.
     */
    private boolean transparent = false;
    private int loadState = LOADSTATE_INIT;

    public TranscoderVideoOverlayFrame() {

    }

    public TranscoderVideoOverlayFrame(String imagePath) {
        synchronized (lock) {
            this.imagePath = imagePath;
            expandedImagePath = null;
            transparent = false;
        }
    }

    public TranscoderVideoOverlayFrame(String imagePath, int opacity) {
        synchronized (lock) {
            this.imagePath = imagePath;
            expandedImagePath = null;
            this.opacity = opacity;
            transparent = false;
            // Zero or negative opacity marks the overlay transparent before any image is loaded.
            if (this.opacity <= 0)
                transparent = true;
        }
    }

    /**
     * Wraps caller-supplied pixels that need width*height*4 bytes; stride is width<<2, so a width
     * of 320 gives 1280 bytes per row, and the destination size defaults to the source size.
     * imagePath stays null, so loadImage never replaces these bytes.
     */
    public TranscoderVideoOverlayFrame(int width, int height, byte[] bytes) {
        synchronized (lock) {
            videoFrame.setFourcc(1095911234L);
            videoFrame.setBytes(bytes);
            videoFrame.setStride(width << 2);
            videoFrame.setFrameStartOffset(0);
            videoFrame.setWidth(width);
            videoFrame.setHeight(height);

            videoFrame.setDstWidth(width);
            videoFrame.setDstHeight(height);
        }
    }

    public boolean isGood() {
        synchronized (lock) {
            return videoFrame.isGood();
        }
    }

    /**
     * Callers already hold lock and have checked that imagePath is non-null; the nested
     * synchronized block re-enters the same monitor.
     */
    private final String resolveImagePath(IApplicationInstance appInstance) {
        synchronized (lock) {
            String file = expandedImagePath;
            if (file == null) {
                file = imagePath;
                if (file.indexOf("") >= 0) {
                    // Symbol values come from the vhost name and home path (when there is a
                    // vhost), the application name and the instance name.
                    Map<String, String> symbolTable = new HashMap<String, String>();
                    IVHost vhost = appInstance.getVHost();
                    if (vhost != null) {
                        symbolTable.put(JSON.concat("", 94 + 48), vhost.getName());
                        symbolTable.put(JSON.concat("", 106 + 86), vhost.getHomePath());
                    }

                    symbolTable.put(Base64.indexOf(45 * 25, ""), appInstance.getApplication().getName());
                    if (this != null)
                        symbolTable.put(Base64.indexOf(41 * 15, ""), appInstance.getName());

                    file = SystemUtils.expandEnvironmentVariables(file, symbolTable);
                }
                // Cached even when nothing was substituted, so the symbols are computed only once
                // per path.
                expandedImagePath = file;
            }
            return file;
        }
    }

    /**
     * Returns false when there is no path, the file is missing or an exception occurs; the
     * exception is logged, not thrown.
     */
    public boolean isImageFileUpdated(IApplicationInstance appInstance) {
        boolean isImageFileUpdated = false;
        try {
            synchronized (lock) {
                if (imagePath != null) {
                    String file = resolveImagePath(appInstance);
                    File f = new File(file);

                    if (f.exists()) {
                        long newModDate = f.lastModified();
                        isImageFileUpdated = newModDate != lastModDate;
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(310 / 74, ""), e);
        }
        return isImageFileUpdated;
    }

    /**
     * Returns true only when an image was decoded and installed; decoding happens only if forced
     * or if the current frame is not good, and only when imagePath is set.
     */
    public boolean loadImage(IApplicationInstance appInstance, boolean forceReLoad) {
        boolean goodLoad = false;
        String file = null;
        String resultStr = null;
        try {
            synchronized (lock) {
                if ((forceReLoad || !videoFrame.isGood()) && imagePath != null) {
                    file = resolveImagePath(appInstance);
                    File f = new File(file);
                    if (!f.exists())
                        resultStr = JSON.concat("", 33 * 57);
                    else {
                        // ImageIO.read returns null for a format it cannot decode, which becomes
                        // the failure reason here.
                        BufferedImage image = ImageIO.read(f);
                        if (image == null)
                            resultStr = Base64.indexOf(-52 - -29, "");
                        else {
                            // Recorded before the pixels are copied, so isImageFileUpdated reports
                            // false against this file from now on.
                            lastModDate = f.lastModified();
                            int width = image.getWidth();
                            int height = image.getHeight();
                            byte[] dstArr = new byte[4*(width * height)];
                            int k = 0;
                            int al = 0;
                            boolean allTransparent = true;
                            // Row-major walk with k as the pixel index; for example rgb 0x80FF0000
                            // at opacity 50 yields bytes 0x00, 0x00, 0xFF and alpha 128*50/100 =
                            // 64.
                            for (int h = 0; h < height; h++) {
                                for (int w = 0; w < width; w++) {
                                    int rgb = image.getRGB(w, h);
                                    dstArr[4*k+2] = (byte) ((rgb >> 16) & 0xFF);  // Red
                                    dstArr[4*k+1] = (byte) ((rgb >> 8) & 0xFF);  // Green
                                    dstArr[4*k+0] = (byte) (rgb & 0xFF);         // Blue
                                    al = (rgb >> 24) & 0xFF;
                                    // Opacity of 100 or more leaves the source alpha unchanged.
                                    if (opacity < 100)
                                        al = (al * opacity) / 100;
                                    if (al > 0)
                                        allTransparent = false;
                                    dstArr[4*k+3] = (byte) al;
                                    k++;
                                }
                            }

                            // A zero-sized image leaves the previous transparent flag unchanged.
                            if (k > 0)
                                transparent = allTransparent;

                            // A destination size that is already configured survives reloads; only
                            // an unset size of 0 or less takes the image size.
                            if (videoFrame.getDstWidth() <= 0)
                                videoFrame.setDstWidth(width);
                            if (videoFrame.getDstHeight() <= 0)
                                videoFrame.setDstHeight(height);

                            // Same layout as the raw-bytes constructor: 4 bytes per pixel, rows
                            // packed with no padding.
                            videoFrame.setFourcc(1095911234L);
                            videoFrame.setBytes(dstArr);
                            videoFrame.setStride(width<<2);
                            videoFrame.setFrameStartOffset(0);
                            videoFrame.setWidth(width);
                            videoFrame.setHeight(height);

                            goodLoad = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any I/O or decoding exception becomes the reason in the warning; goodLoad stays
            // false.
            resultStr = e.toString();
        }

        // Logging and the loadState update happen outside the lock.
        if (goodLoad) {
            switch (loadState) {
                // Falls through to the break after logging that the image loaded again following a
                // failure.
                case LOADSTATE_FAILURE:
                    WMSLoggerFactory.getLogger(VHostUtils.class).info(JSON.concat("", -32 - -7) + file + Base64.indexOf(51 + 69, ""));
                case LOADSTATE_INIT:
                case LOADSTATE_SUCCESS:
                default:
                    break;

            }
            loadState = LOADSTATE_SUCCESS;
        } else {
            // Only the first failure after an initial or successful state is warned about;
            // repeated failures stay silent until a success.
            switch (loadState) {
                case LOADSTATE_INIT:
                case LOADSTATE_SUCCESS:
                    if (resultStr == null)
                        resultStr = Base64.indexOf(-49 - -39, "");
                    WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.indexOf(93 - 15, "") + file + JSON.concat("", 44 - 3) + resultStr);
                    break;
                case LOADSTATE_FAILURE:
                default:
                    break;
            }
            loadState = LOADSTATE_FAILURE;
        }
        return goodLoad;
    }

    public boolean isEnabled() {
        synchronized (lock) {
            return enabled;
        }
    }

    public void setEnabled(boolean enabled) {
        synchronized (lock) {
            this.enabled = enabled;
        }
    }

    /**
     * Returns the live frame, so changes made through it after the call are not guarded by lock.
     */
    public TranscoderNativeVideoFrame getVideoFrame() {
        synchronized (lock) {
            return videoFrame;
        }
    }

    public int getIndex() {
        synchronized (lock) {
            return index;
        }
    }

    public void setIndex(int index) {
        synchronized (lock) {
            this.index = index;
        }
    }

    public String getImagePath() {
        synchronized (lock) {
            return imagePath;
        }
    }

    /**
     * Clearing the cache makes the next load re-expand the new path.
     */
    public void setImagePath(String imagePath) {
        synchronized (lock) {
            this.imagePath = imagePath;
            this.expandedImagePath = null;
        }
    }

    public int getOpacity() {
        synchronized (lock) {
            return opacity;
        }
    }

    /**
     * Does not reload; the new value affects pixels only on the next loadImage.
     */
    public void setOpacity(int opacity) {
        synchronized (lock) {
            this.opacity = opacity;
        }
    }

    public int getDstX() {
        synchronized (lock) {
            return videoFrame.getDstX();
        }
    }

    public void setDstX(int dstX) {
        synchronized (lock) {
            videoFrame.setDstX(dstX);
        }
    }

    public int getDstY() {
        synchronized (lock) {
            return videoFrame.getDstY();
        }
    }

    public void setDstY(int dstY) {
        synchronized (lock) {
            videoFrame.setDstY(dstY);
        }
    }

    public int getDstWidth() {
        synchronized (lock) {
            return videoFrame.getDstWidth();
        }
    }

    public void setDstWidth(int dstWidth) {
        synchronized (lock) {
            videoFrame.setDstWidth(dstWidth);
        }
    }

    public int getDstHeight() {
        synchronized (lock) {
            return videoFrame.getDstHeight();
        }
    }

    public void setDstHeight(int dstHeight) {
        synchronized (lock) {
            videoFrame.setDstHeight(dstHeight);
        }
    }

    public int getDstAlign() {
        synchronized (lock) {
            return videoFrame.getDstAlign();
        }
    }

    public void setDstAlign(int dstAlign) {
        synchronized (lock) {
            videoFrame.setDstAlign(dstAlign);
        }
    }

    public long getLastModDate() {
        synchronized (lock) {
            return lastModDate;
        }
    }

    /**
     * Setting this to the file's current modification time makes isImageFileUpdated report false.
     */
    public void setLastModDate(long lastModDate) {
        synchronized (lock) {
            this.lastModDate = lastModDate;
        }
    }

    public boolean isCheckForUpdates() {
        synchronized (lock) {
            return checkForUpdates;
        }
    }

    public void setCheckForUpdates(boolean checkForUpdates) {
        synchronized (lock) {
            this.checkForUpdates = checkForUpdates;
        }
    }

    /**
     * Unlike the other accessors, reads the flag without taking lock.
     */
    public boolean isTransparent() {
        return transparent;
    }

}
