/*
 * Builds an FFmpeg filtergraph string that blurs, pixelates or colours chosen regions of a video
 * and then pads the frame to a target aspect ratio with two side or top/bottom strips.
 * buildFilterGraph is the entry point. It fits the canvas to the ratio, has appendStackBackground
 * emit the two pad streams [bga] and [bgb], and has buildOverlayChain emit the per-region chain,
 * which leaves its final label in lastOutputLabel. That label is then scaled and stacked between
 * the pads to give [stack]. handleFilterError reads error lines from a run and updates blur-power
 * fields and the useYuv444 flag; useYuv444 changes the pads emitted by the next buildFilterGraph
 * call.
 */
package app.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.blur.model.BlurConstants;
import app.blur.model.BlurSelection;
import app.blur.model.SizeMapper;

import util2.MediaHelper;

public class StackFilterBuilder {

    /**
     * Region list, kept by reference. An item's index n names its labels ([alfbN], [bgN], [fgN],
     * [vN], [vfN]) and is the key looked up in the command map, so reordering items changes the
     * graph wiring.
     */
    private final ArrayList<BlurSelection> items;
    /**
     * Power passed to every avgblur in the region chain, both for masked items and for plain
     * region blurs.
     */
    private final int alphaBlur;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Seed blur for the pad strips, used only while aspectRatioBlurPower is still 0;
     * buildFilterGraph scales it to the fitted size.
     */
    private final int defaultBlur;
    private final String backgroundColor;
    /**
     * Divisor for pixelation: a region 300 wide with factor 10 is shrunk to 30 pixels wide before
     * being scaled back up.
     */
    private final int pixelFactor;
    /**
     * Expected as "w:h" with integer parts; buildFilterGraph and needsAspectCrop split it on ':'
     * and parse both sides.
     */
    private final String aspectRatio;

    private final int mode;

    private int lumaBlurPower;
    private int chromaBlurPower;
    /**
     * Blur power for the pad strips. Once set, it persists across buildFilterGraph calls, and
     * handleFilterError compares reported values against it.
     */
    private int aspectRatioBlurPower;

    private int aspectRatioChromaBlurPower;
    private int aspectRatioLumaBlurPower;
    /**
     * Set when handleFilterError receives the same radius error line twice in a row.
     */
    private boolean repeatedError = false;
    /**
     * Turned on only by handleFilterError after a size-mismatch error; it adds format=yuv444p to
     * the colour pads.
     */
    private boolean useYuv444 = false;
    private String lastError = "";
    /**
     * Output label of the last region written by buildOverlayChain; buildFilterGraph reads it
     * right after that call.
     */
    private String lastOutputLabel = "";

    /**
     * Stores the list and settings as given. Only for mode 87 are the canvas sizes changed from
     * the arguments.
     */
    StackFilterBuilder(int mode, ArrayList<BlurSelection> items, int alphaBlur, String aspectRatio,
                       int cwidth, int cheight, int defaultBlur, int pixelFactor, String backgroundColor) {
        this.alphaBlur = alphaBlur;
        this.items = items;
        this.aspectRatio = aspectRatio;
        canvasWidth = cwidth;
        canvasHeight = cheight;
        this.defaultBlur = defaultBlur;
        this.pixelFactor = pixelFactor;

        // this mode needs even canvas dimensions
        if (mode == 87) {
            // Subtracting cwidth % 2 drops one pixel from an odd size, so 1081 becomes 1080; even
            // sizes are kept.
            if (cwidth % 2 != 0) {
                canvasWidth = cwidth - cwidth % 2;
            }
            if (cheight % 2 != 0) {
                canvasHeight = cheight - cheight % 2;
            }
        }

        this.backgroundColor = backgroundColor;
        this.mode = mode;
    }

    /**
     * Appends two side pads labelled [bga] and [bgb] and returns "hstack" or "vstack".
     * buildFilterGraph always passes a non-empty backgroundBlurPower, so one branch always runs and
     * both labels exist.
     */
    private String appendStackBackground(boolean horizontal, String backgroundInputLabel,
                                         StringBuilder result, String backgroundBlurPower,
                                         int fitted_h, int fitted_w, int original_w, int original_h) {
        // Horizontal means the fitted frame is wider than the content, so the pads go left and
        // right; otherwise they go top and bottom.
        String stack_cmd;
        if (horizontal) {
            // Pad width is measured in fitted space, but the blurred source is at canvas size, so
            // ratio_factor converts it. With canvas width 1280, fitted width 1920 and content
            // width 1080, each pad is (1920-1080)/2 = 420 and the strip cut from the source is
            // (int)(0.667*420) = 280 pixels.
            float ratio_factor = canvasWidth * 1.0f / (float) fitted_w;
            int fill_left_range = (fitted_w - original_w) / 2;
            int crop_w = (int) ((float) ratio_factor * fill_left_range);
            // Both the strip and pad sizes are rounded down to even, so 281 becomes 280.
            if (crop_w % 2 != 0) {
                crop_w = crop_w - 1;
            }
            if (fill_left_range % 2 != 0) {
                fill_left_range = fill_left_range - 1;
            }
            // A background colour takes precedence: when it is set, the blur branch is never
            // reached.
            if (backgroundColor != null && backgroundColor.length() > 0) {
                // Two identical colour sources, each as large as one pad and lasting one second,
                // labelled [bga] and [bgb].
                result.append("color=0x");
                result.append(backgroundColor.replace("#",""));
                result.append(":s=");
                result.append(fill_left_range);
                result.append("x");
                result.append(canvasHeight);
                result.append(":d=1");
                // useYuv444 is false until handleFilterError sees a width or height mismatch in
                // mode 86.
                result.append(useYuv444 ? ",format=yuv444p" : "");
                result.append("[bga];");

                result.append("color=0x");
                result.append(backgroundColor.replace("#",""));
                result.append(":s=");
                result.append(fill_left_range);
                result.append("x");
                result.append(canvasHeight);
                result.append(":d=1");
                result.append(useYuv444 ? ",format=yuv444p" : "");
                result.append("[bgb];");

            } else if (backgroundBlurPower != null && backgroundBlurPower.length() > 0) {
                // The label is written as given in front of avgblur, so it must already carry its
                // own brackets. The blurred stream is split once so that the left and right strips
                // can each be cropped from it.
                result.append(backgroundInputLabel);
                result.append("avgblur=");
                result.append(backgroundBlurPower);
                result.append(",split=2[b1][b2];");

                // [b1] is the left strip, cut at x=0 and stretched to the pad size.
                result.append("[b1]crop=");
                result.append(crop_w);
                result.append(":");
                result.append(canvasHeight);
                result.append(":");
                result.append(0);
                result.append(":");
                result.append(0);
                result.append(",scale=w=");
                result.append(fill_left_range);
                result.append(":h=");
                result.append(canvasHeight);
                result.append("[bga];");

                // [b2] takes the right strip, starting at canvasWidth - crop_w
                result.append("[b2]crop=");
                result.append(crop_w);
                result.append(":");
                result.append(canvasHeight);
                result.append(":");
                result.append(canvasWidth - crop_w);
                result.append(":");
                result.append(0);
                result.append(",scale=w=");
                result.append(fill_left_range);
                result.append(":h=");
                result.append(canvasHeight);
                result.append("[bgb];");
            }
            stack_cmd = "hstack";
        } else {
            // Vertical case: the same arithmetic on heights. With canvas height 720, fitted height
            // 1080 and content height 608, each pad is 236 rows and the strip is (int)(0.667*236)
            // = 157, rounded down to 156.
            float ratio_factor = canvasHeight * 1.0f / (float) fitted_h;
            int fill_top_range = (fitted_h - original_h) / 2;
            int crop_h = (int) ((float) ratio_factor * fill_top_range);
            if (crop_h % 2 != 0) {
                crop_h = crop_h - 1;
            }
            if (fill_top_range % 2 != 0) {
                fill_top_range = fill_top_range - 1;
            }
            if (backgroundColor != null && backgroundColor.length() > 0) {
                // Colour pads span the full canvas width and are fill_top_range rows tall.
                result.append("color=0x");
                result.append(backgroundColor.replace("#",""));
                result.append(":s=");
                result.append(canvasWidth);
                result.append("x");
                result.append(fill_top_range);
                result.append(":d=1");
                result.append(useYuv444 ? ",format=yuv444p" : "");
                result.append("[bga];");

                result.append("color=0x");

                result.append(backgroundColor.replace("#",""));
                result.append(":s=");
                result.append(canvasWidth);
                result.append("x");
                result.append(fill_top_range);
                result.append(":d=1");
                result.append(useYuv444 ? ",format=yuv444p" : "");
                result.append("[bgb];");

            } else if (backgroundBlurPower != null && backgroundBlurPower.length() > 0) {
                // One blur is split into a top strip and a bottom strip.
                result.append(backgroundInputLabel);
                result.append("avgblur=");
                result.append(backgroundBlurPower);
                result.append(",split=2[b1][b2];");

                // [b1] is the top strip, cut at y=0.
                result.append("[b1]crop=");
                result.append(canvasWidth);
                result.append(":");
                result.append(crop_h);
                result.append(":");
                result.append(0);
                result.append(":");
                result.append(0);
                result.append(",scale=w=");
                result.append(canvasWidth);
                result.append(":h=");
                result.append(fill_top_range);
                result.append("[bga];");

                // [b2] is the bottom strip, starting at row canvasHeight - crop_h.
                result.append("[b2]crop=");
                result.append(canvasWidth);
                result.append(":");
                result.append(crop_h);
                result.append(":");
                result.append(0);
                result.append(":");
                result.append(canvasHeight - crop_h);
                result.append(",scale=w=");
                result.append(canvasWidth);
                result.append(":h=");
                result.append(fill_top_range);
                result.append("[bgb];");
            }
            stack_cmd = "vstack";
        }
        // The filter name returned here is used twice by buildFilterGraph: once to join [bga] with
        // the centre, and once to join that result with [bgb].
        return stack_cmd;
    }

    // milliseconds as "seconds.microseconds"
    private String formatTimestamp(long time) {
        // Whole seconds come first; the remaining milliseconds become microseconds. For 1500 ms:
        // secs 1, micros 500000, giving "1.500000".
        long secs = TimeUnit.MILLISECONDS.toSeconds(time);
        long micros = TimeUnit.MILLISECONDS.toMicros(time - TimeUnit.SECONDS.toMillis(secs));
        // Locale.US keeps the digits ASCII, and the zero padding to six places keeps 5 ms as
        // ".005000" rather than ".5000".
        return secs+"."+String.format(Locale.US, "%06d", micros);
    }

    /**
     * Builds the full graph. Background pad streams come first, then the region chain when there
     * are items, then the two stacking steps, ending in the label [stack]. previousMediaMarkOut is
     * the centre stream label, used as-is when there are no items.
     */
    String buildFilterGraph(String previousMediaMarkOut, String dynamicBackgroundFileIn, String backgroundInputLabel, HashMap<Integer, String> labelMap)
    {
        StringBuilder result = new StringBuilder();

        // A null ratio, a ratio without ':' or a non-integer part throws here before anything is
        // emitted.
        float ratio_w =  Integer.parseInt(aspectRatio.split(":")[0]);
        float ratio_h =  Integer.parseInt(aspectRatio.split(":")[1]);
        SizeMapper sizeMapper = new SizeMapper();

        // Fills the original and fitted sizes on sizeMapper; every size below is read from those
        // fields.
        sizeMapper.fitDimensions(true, canvasWidth, canvasHeight, ratio_w, ratio_h);

        // The pad blur is derived only once, because after the first call the field is non-zero
        // and kept.
        if (aspectRatioBlurPower == 0 && defaultBlur > 0) {
            aspectRatioBlurPower = MediaHelper.scaleBySreenSize(sizeMapper.originalWidth, sizeMapper.originalHeight, defaultBlur);
        }

        // String.valueOf of an int is never empty, so appendStackBackground always takes one of
        // its two branches.
        String backgroundBlurPower = String.valueOf(aspectRatioBlurPower);
        // Equal original and fitted heights select horizontal stacking, with pads on the sides.
        String stack_cmd = appendStackBackground(sizeMapper.originalHeight==sizeMapper.fittedHeight,backgroundInputLabel,result,backgroundBlurPower,sizeMapper.fittedHeight,sizeMapper.fittedWidth,sizeMapper.originalWidth,sizeMapper.originalHeight);

        StringBuilder image_blend_result = new StringBuilder();

        if (items != null && items.size() > 0) {
            // The map is passed through as buildOverlayChain's command map. That call also sets
            // lastOutputLabel, which the next line needs.
            image_blend_result.append(buildOverlayChain(labelMap, previousMediaMarkOut, dynamicBackgroundFileIn));

            image_blend_result.append(";" + lastOutputLabel);
            // The region result is scaled to the content size and relabelled [bs], so it matches
            // the pad heights (or widths) for stacking.
            image_blend_result.append("scale=w=");
            image_blend_result.append(sizeMapper.originalWidth);
            image_blend_result.append(":h=");
            image_blend_result.append(sizeMapper.originalHeight);
            image_blend_result.append("[bs];");

            // From here on, [bs] is the centre stream instead of the caller's label.
            previousMediaMarkOut = "[bs]";
        }

        // Final layout, for example with items:
        // "<regions>;[last]scale=...[bs];<pads>[bga][bs]hstack[stack1];[stack1][bgb]hstack[stack]".
        return image_blend_result.toString() + result + "[bga]" + previousMediaMarkOut + stack_cmd
                + "[stack1];[stack1][bgb]" + stack_cmd + "[stack]";
    }

    /**
     * Emits one chain per item. All source filters (crops, blurs, colour sources, alphamerges) are
     * collected in result and all overlays in image_blend_result; sources come first so every
     * label is defined before an overlay uses it. Sets lastOutputLabel to the label that holds the
     * finished frame.
     */
    String buildOverlayChain(HashMap<Integer, String> commandMap, String previousMediaMarkOut, String dynamicFileMarkIn) {
        // Once the map has any entry, the background label is taken only from the map, never from
        // previousMediaMarkOut.
        boolean hasCommand = commandMap.size() > 0;

        String s_alpha_power = String.valueOf(alphaBlur);
        StringBuilder result = new StringBuilder();
        StringBuilder image_blend_result = new StringBuilder();
        StringBuilder extra_fillter = new StringBuilder();

        BlurSelection croppedRect = null;
        int fileIndex = 0;

        for(int n=0;n< items.size();n++) {
            BlurSelection e_n = items.get(n);

            String timedControl = "";
            // An item is time-limited when either time is positive. Start 1500 and end 4000 give
            // enable='between(t,1.500000,4.000000)'; a start of 0 prints as 0.000000.
            if (e_n.startTime > 0 || e_n.endTime > 0) {
                timedControl = "enable='between(t," + formatTimestamp(e_n.startTime) + "," + formatTimestamp(e_n.endTime) + ")'";
            }
            boolean createFile = commandMap.get(n) != null;
            String bgInputURL = "";

            if (createFile) {
                // A map entry "[a],[b]" supplies [a] as background and [b] as foreground; an entry
                // without a comma supplies the same text for both.
                bgInputURL = commandMap.get(n).contains(",") ? commandMap.get(n).split(",")[0] : commandMap.get(n);
            }


            // With an empty map, every item reads from previousMediaMarkOut. With a non-empty map
            // that has no key n, the background stays "".
            bgInputURL = hasCommand ? bgInputURL : previousMediaMarkOut;

            String fgInputURL = dynamicFileMarkIn;

            fgInputURL = createFile ? (commandMap.get(n).split(",").length > 1 ? commandMap.get(n).split(",")[1] : commandMap.get(n)) : fgInputURL;


            boolean lastItem = n == items.size() - 1;
            // Masked item: the mask input is alpha-merged onto the background, blurred, and
            // overlaid on the frame.
            if (e_n.maskPath != null && e_n.maskPath.length() > 0) {
                // The "=" makes the enable expression the overlay's first option.
                String extra_fillter_duration_logic = "";
                if (timedControl.length() > 0) {
                    extra_fillter_duration_logic = "=" + timedControl;
                }

                String extra_fillter_crop_logic = "";

                // the last following unselected-area item without a mask file limits the overlay
                if (croppedRect == null) {
                    for (int l = n + 1; l < items.size(); l++) {
                        BlurSelection nextEm = items.get(l);
                        if (nextEm.blurType == BlurConstants.blurUnSelectedAreaType) {
                            if ((nextEm.maskPath == null || nextEm.maskPath.length() == 0)) {
                                croppedRect = nextEm;
                            }
                        }
                    }
                }

                // croppedRect is never reset, so once found it also applies to every later item.
                // Without timing, the text becomes "overlay,crop=w:h:x:y", a crop applied after
                // the overlay; with timing, it becomes "overlay=enable='...',crop=...".
                if (croppedRect != null) {
                    extra_fillter_crop_logic = ",crop=" + croppedRect.getFirstRectangle().width() + ":" + croppedRect.getFirstRectangle().height() + ":" + croppedRect.getFirstRectangle().left + ":" + croppedRect.getFirstRectangle().top;

                    extra_fillter_duration_logic += extra_fillter_crop_logic;
                    extra_fillter_crop_logic = "";
                }

                result.append(bgInputURL);
                result.append("[");
                // fileIndex counts only masked items, so the first one reads [1:v] and the second
                // [2:v] whatever their positions in the list; mask files must be supplied as
                // inputs in that order.
                fileIndex++;
                result.append(fileIndex);
                result.append(":v]alphamerge");
                result.append(",avgblur=");
                result.append(s_alpha_power);
                result.append("[alfb");
                result.append(n);
                result.append("];");

                // The first item overlays its blurred layer on the foreground stream.
                if (n == 0) {
                    image_blend_result.append(fgInputURL);
                    image_blend_result.append("[alfb");
                    image_blend_result.append(n);
                    image_blend_result.append("]");
                    image_blend_result.append("overlay");
                    image_blend_result.append(extra_fillter_crop_logic);

                    image_blend_result.append(extra_fillter_duration_logic);
                    image_blend_result.append("[v");
                    image_blend_result.append(n);
                    image_blend_result.append("]");
                } else {
                    // Later masked items stack on [v(n-1)], the previous item's plain label,
                    // rather than on lastOutputLabel.
                    image_blend_result.append("[v");
                    image_blend_result.append(n - 1);
                    image_blend_result.append("]");

                    image_blend_result.append("[alfb");
                    image_blend_result.append(n);
                    image_blend_result.append("]");
                    image_blend_result.append("overlay");
                    image_blend_result.append(extra_fillter_crop_logic);
                    image_blend_result.append(extra_fillter_duration_logic);
                    image_blend_result.append("[v");
                    image_blend_result.append(n);
                    image_blend_result.append("]");
                    // When a masked item is last and not first, the foreground is laid once more
                    // over the result, as [v(n+1)].
                    if (lastItem) {
                        image_blend_result.append(";");
                        image_blend_result.append(fgInputURL);
                        image_blend_result.append("[v");
                        image_blend_result.append(n);
                        image_blend_result.append("]");
                        image_blend_result.append("overlay");
                        image_blend_result.append("[v");
                        image_blend_result.append(n + 1);
                        image_blend_result.append("]");


                    }
                }
                // Three masked items end at [v3], and a single one ends at [v0].
                lastOutputLabel = "[v" + (n > 0 && lastItem ? n + 1 : n) + "]";

            } else {
                // Reset for each unmasked item, so one item's timing never leaks into the next.
                extra_fillter = new StringBuilder();
                if (timedControl.length() > 0) {
                    // The leading ':' lets the enable option be appended after avgblur's power or
                    // after the overlay's x:y.
                    extra_fillter.append(":");
                    extra_fillter.append(timedControl);
                }

                // Selected area: only the rectangle is processed, then laid onto the frame at its
                // own position.
                if(e_n.blurType == BlurConstants.blurSelectedAreaType) {
                    if(e_n.color!=null && e_n.color.length() > 0) {
                        // Colour fill the size of the rectangle, rounded to whole pixels, lasting
                        // one second.
                        result.append("color=0x");
                        result.append(e_n.color.replace("#", ""));
                        result.append(":s=");
                        result.append(Math.round(e_n.getFirstRectangle().width()));
                        result.append("x");
                        result.append(Math.round(e_n.getFirstRectangle().height()));
                        result.append(":d=1");
                        result.append("[alfb");
                        result.append(n);
                        result.append("];");

                    } else {
                        String extra_fillter_crop = "crop=" + e_n.getFirstRectangle().width() + ":" + e_n.getFirstRectangle().height() + ":" + e_n.getFirstRectangle().left + ":" + e_n.getFirstRectangle().top;

                        if (e_n.pixelate) {
                            String extra_fillter_crop_trim = "";

                            // Trimming is added only for the pixelate path. The trim is placed
                            // before the crop, so the pixelated patch exists only inside the
                            // item's time range.
                            if (e_n.startTime > 0 || e_n.endTime > 0) {
                                extra_fillter_crop_trim = "trim=" + formatTimestamp(e_n.startTime) + ":" + formatTimestamp(e_n.endTime)+",";
                            }

                            // Height follows the rectangle's aspect. A 301x201 region with factor
                            // 10 gives width 30 and height (int)(30*0.668) = 20, and scales back
                            // to the even size 300x200.
                            float e_n_scale_factor = (float) (e_n.getFirstRectangle().height() * 1.0 / e_n.getFirstRectangle().width());
                            int e_w_scale = ((int) ((e_n.getFirstRectangle().width() * 1.0 / pixelFactor)));
                            int e_h_scale = (int) (e_w_scale * e_n_scale_factor);

                            if (e_w_scale % 2 != 0) {
                                e_w_scale = e_w_scale - 1;
                            }
                            if (e_h_scale % 2 != 0) {
                                e_h_scale = e_h_scale - 1;
                            }

                            int original_e_w_scale = (int) e_n.getFirstRectangle().width();
                            int original_e_h_scale = (int) e_n.getFirstRectangle().height();

                            if (original_e_w_scale % 2 != 0) {
                                original_e_w_scale = original_e_w_scale - 1;
                            }
                            if (original_e_h_scale % 2 != 0) {
                                original_e_h_scale = original_e_h_scale - 1;
                            }

                            // pixelate: scale down, then back up with nearest-neighbour
                            result.append(bgInputURL);
                            result.append(extra_fillter_crop_trim);
                            result.append(extra_fillter_crop);
                            result.append(",scale='");
                            result.append(e_w_scale);
                            result.append(":");
                            result.append(e_h_scale);
                            result.append("'");
                            result.append(",scale='");
                            result.append(original_e_w_scale);
                            result.append(":");
                            result.append(original_e_h_scale);
                            result.append(":flags=neighbor'");
                            result.append("[alfb");
                            result.append(n);
                            result.append("];");
                        } else {
                            // Blurred patch; the enable option, if any, is attached to avgblur.
                            result.append(bgInputURL);
                            result.append(extra_fillter_crop);
                            result.append(",avgblur=");
                            result.append(s_alpha_power);
                            result.append(extra_fillter.toString());
                            result.append("[alfb");
                            result.append(n);
                            result.append("];");
                        }
                    }

                    // The patch is placed at the rectangle's top-left corner: onto the foreground
                    // for the first item, otherwise onto whatever the previous item produced.
                    if (n == 0) {
                        image_blend_result.append(fgInputURL);
                        image_blend_result.append("[alfb");
                        image_blend_result.append(n);
                        image_blend_result.append("]overlay=");
                        image_blend_result.append(e_n.getFirstRectangle().left);
                        image_blend_result.append(":");
                        image_blend_result.append(e_n.getFirstRectangle().top);
                        image_blend_result.append(extra_fillter.toString());
                        image_blend_result.append("[v");
                        image_blend_result.append(n);
                        image_blend_result.append("]");
                    } else {
                        image_blend_result.append(lastOutputLabel);
                        image_blend_result.append("[alfb");
                        image_blend_result.append(n);
                        image_blend_result.append("]overlay=");
                        image_blend_result.append(e_n.getFirstRectangle().left);
                        image_blend_result.append(":");
                        image_blend_result.append(e_n.getFirstRectangle().top);
                        image_blend_result.append(extra_fillter.toString());
                        image_blend_result.append("[v");
                        image_blend_result.append(n);
                        image_blend_result.append("]");
                    }
                    lastOutputLabel = "[v" + (n) + "]";
                } else{
                    // Unselected area: the whole frame is processed into [bgN], and the sharp
                    // rectangle cut from the foreground ([fgN]) is pasted back on top.
                    if(e_n.color!=null && e_n.color.length() >  0) {
                        // This colour source has no duration set, unlike the selected-area colour.
                        result.append("color=0x");
                        result.append(e_n.color.replace("#", ""));
                        result.append(":s=");
                        result.append(canvasWidth);
                        result.append("x");
                        result.append(canvasHeight);
                        result.append("[bg");
                        result.append(n);
                        result.append("];");
                        result.append(fgInputURL);
                        result.append("crop=");
                        result.append(e_n.getFirstRectangle().width());
                        result.append(":");
                        result.append(e_n.getFirstRectangle().height());
                        result.append(":");
                        result.append(e_n.getFirstRectangle().left);
                        result.append(":");
                        result.append(e_n.getFirstRectangle().top);
                        result.append("[fg");
                        result.append(n);
                        result.append("];");

                    } else {
                        if (e_n.pixelate) {
                            // The whole canvas is pixelated. A 1920x1080 canvas with factor 20
                            // shrinks to 96x54, then goes back to 1920x1080 with nearest-neighbour
                            // scaling.
                            float e_n_scale_factor = (float) (canvasHeight * 1.0 / canvasWidth);
                            int e_w_scale = ((int) ((canvasWidth * 1.0 / pixelFactor)));
                            int e_h_scale = (int) (e_w_scale * e_n_scale_factor);

                            if (e_w_scale % 2 != 0) {
                                e_w_scale = e_w_scale - 1;
                            }
                            if (e_h_scale % 2 != 0) {
                                e_h_scale = e_h_scale - 1;
                            }

                            int original_e_w_scale = canvasWidth;
                            int original_e_h_scale = canvasHeight;

                            if (original_e_w_scale % 2 != 0) {
                                original_e_w_scale = original_e_w_scale - 1;
                            }
                            if (original_e_h_scale % 2 != 0) {
                                original_e_h_scale = original_e_h_scale - 1;
                            }

                            result.append(bgInputURL);
                            result.append("scale='");
                            result.append(e_w_scale);
                            result.append(":");
                            result.append(e_h_scale);
                            result.append("'");
                            result.append(",scale='");
                            result.append(original_e_w_scale);
                            result.append(":");
                            result.append(original_e_h_scale);
                            result.append(":flags=neighbor'");
                            result.append("[bg");
                            result.append(n);
                            result.append("];");
                            result.append(fgInputURL);
                            result.append("crop=");
                            result.append(e_n.getFirstRectangle().width());
                            result.append(":");
                            result.append(e_n.getFirstRectangle().height());
                            result.append(":");
                            result.append(e_n.getFirstRectangle().left);
                            result.append(":");
                            result.append(e_n.getFirstRectangle().top);
                            result.append("[fg");
                            result.append(n);
                            result.append("];");
                        } else {
                            // Full-frame blur, switched by the enable option when the item is
                            // timed.
                            result.append(bgInputURL);
                            result.append("avgblur=");
                            result.append(s_alpha_power);
                            result.append(extra_fillter.toString());
                            result.append("[bg");
                            result.append(n);
                            result.append("];");
                            result.append(fgInputURL);
                            result.append("crop=");
                            result.append(e_n.getFirstRectangle().width());
                            result.append(":");
                            result.append(e_n.getFirstRectangle().height());
                            result.append(":");
                            result.append(e_n.getFirstRectangle().left);
                            result.append(":");
                            result.append(e_n.getFirstRectangle().top);
                            result.append("[fg");
                            result.append(n);
                            result.append("];");
                        }
                    }
                    // The sharp crop goes back at its own position; shortest=1 ends the overlay
                    // with the shorter input.
                    image_blend_result.append("[bg");
                    image_blend_result.append(n);
                    image_blend_result.append("]");
                    image_blend_result.append("[fg");
                    image_blend_result.append(n);
                    image_blend_result.append("]overlay=");
                    image_blend_result.append(e_n.getFirstRectangle().left);
                    image_blend_result.append(":");
                    image_blend_result.append(e_n.getFirstRectangle().top);
                    image_blend_result.append(extra_fillter.toString());
                    image_blend_result.append(":shortest=1");
                    image_blend_result.append("[v");
                    image_blend_result.append(n);
                    image_blend_result.append("]");
                    // From the second item on, the new frame is merged with the previous result
                    // into [vfN].
                    if (n > 0) {
                        // With a cropped rectangle, the previous result is laid on top of this
                        // item's frame at that rectangle's position.
                        if(croppedRect != null) {
                            image_blend_result.append(";");
                            image_blend_result.append("[v");
                            image_blend_result.append(n);
                            image_blend_result.append("]");
                            image_blend_result.append(lastOutputLabel);
                            image_blend_result.append("overlay=");
                            image_blend_result.append(croppedRect.getFirstRectangle().left);
                            image_blend_result.append(":");
                            image_blend_result.append(croppedRect.getFirstRectangle().top);
                            image_blend_result.append("[vf");
                            image_blend_result.append(n);
                            image_blend_result.append("]");
                            lastOutputLabel = "[vf" + (n) + "]";
                        } else {
                            // Without one, this item's frame is laid over the previous result at
                            // 0:0.
                            image_blend_result.append(";");

                            image_blend_result.append(lastOutputLabel);
                            image_blend_result.append("[v");
                            image_blend_result.append(n);
                            image_blend_result.append("]overlay");
                            image_blend_result.append("[vf");
                            image_blend_result.append(n);
                            image_blend_result.append("]");
                            lastOutputLabel = "[vf" + (n) + "]";
                        }
                    } else {
                        lastOutputLabel = "[v" + (n) + "]";
                    }
                }
            }
            // Items are joined by ';' with no trailing separator, so the caller can append its own
            // ';' segment.
            if (n < items.size() - 1) {
                image_blend_result.append(";");
            }

        }
        // All source chains are placed before all overlays in the returned text.
        result.append(image_blend_result.toString());

        return result.toString();
    }


    /**
     * Holds the label from the latest buildOverlayChain call, or "" before any call.
     */
    public String getLastOutputLabel() {
        return lastOutputLabel;
    }

    /**
     * Reads one error line from a run. For a radius error it returns true and records a corrected
     * blur value; for a size mismatch in mode 86 with a background colour it switches the pads to
     * yuv444p. For every other line it returns false. A repeated identical radius line only sets
     * repeatedError.
     */
    public boolean handleFilterError(String shellLine) {

        if (shellLine.contains("Invalid chroma radius value") || shellLine.contains("Invalid chroma_param radius value")) {
            // lastError starts as "", so the first radius line is always processed.
            if (lastError.length() != 0 && lastError.equals(shellLine)) {
                repeatedError = true;
            } else {
                lastError = shellLine;

                int problematic_value = 0;
                int desired_value = 0;
                try {
                    if (shellLine.split(",").length > 1) {
                        // For "Invalid chroma radius value 40, must be >= 0 and <= 27", the text
                        // before the first comma, split on "value", yields 40.
                        problematic_value = Integer.parseInt(shellLine.split(",")[0].split("value")[1].trim());
                    }
                } catch (Exception e) {
                    // unparsable value counts as 0
                }

                // The text after "<=" gives the allowed maximum, 27 in that example. It is parsed
                // outside the try, so a non-number there throws.
                if (shellLine.split("<=").length > 1) {
                    desired_value = Integer.parseInt(shellLine.split("<=")[1].trim());
                    // An unparsable value stays 0 and so matches aspectRatioBlurPower while that
                    // is still 0, which sends it to the aspect-ratio branch.
                    if (problematic_value == aspectRatioBlurPower || problematic_value == aspectRatioChromaBlurPower) {
                        aspectRatioChromaBlurPower = desired_value;
                        if (aspectRatioLumaBlurPower == 0) {
                            // The other component is seeded only if unset: 27 gives 22, and values
                            // of 5 or less are copied unchanged.
                            aspectRatioLumaBlurPower = desired_value > 5 ? desired_value - 5 : desired_value;
                        }
                    } else {
                        chromaBlurPower = Integer.parseInt(shellLine.split("<=")[1].trim());
                        if (lumaBlurPower == 0) {
                            lumaBlurPower = (desired_value > 5 ? desired_value - 5 : desired_value);
                        }
                    }
                }

                MediaHelper.logMessage("shellLine handled case 1 =" + shellLine + " problematic_value=" + problematic_value + " desired_value=" + desired_value + " aspectRatioChromaBlurPower=" + aspectRatioChromaBlurPower + " aspectRatioBlurPower=" + aspectRatioBlurPower + " aspectRatioLumaBlurPower=" + aspectRatioLumaBlurPower + " chromaBlurPower=" + chromaBlurPower);

            }
            return true;
        } else if (shellLine.contains("Invalid luma radius value") || shellLine.contains("Invalid luma_param radius value")) {
            if (lastError.length() != 0 && lastError.equals(shellLine)) {
                repeatedError = true;
            } else {
                lastError = shellLine;

                int problematic_value = 0;
                int desired_value = 0;
                try {
                    if (shellLine.split(",").length > 1) {
                        problematic_value = Integer.parseInt(shellLine.split(",")[0].split("value")[1].trim());
                    }
                } catch (Exception e) {
                    // unparsable value counts as 0
                }

                if (shellLine.split("<=").length > 1) {
                    desired_value = Integer.parseInt(shellLine.split("<=")[1].trim());

                    if (problematic_value == aspectRatioBlurPower || problematic_value == aspectRatioLumaBlurPower) {
                        aspectRatioLumaBlurPower = desired_value;
                        if (aspectRatioChromaBlurPower == 0) {
                            aspectRatioChromaBlurPower = desired_value > 5 ? desired_value - 5 : desired_value;
                        }
                    } else {
                        lumaBlurPower = Integer.parseInt(shellLine.split("<=")[1].trim());
                        if (chromaBlurPower == 0) {
                            chromaBlurPower = desired_value > 5 ? desired_value - 5 : desired_value;
                        }
                    }
                }
                MediaHelper.logMessage("shellLine handled case 2 =" + shellLine + " problematic_value=" + problematic_value + " desired_value=" + desired_value + " aspectRatioChromaBlurPower=" + aspectRatioChromaBlurPower + " aspectRatioBlurPower=" + aspectRatioBlurPower + " aspectRatioLumaBlurPower=" + aspectRatioLumaBlurPower + " lumaBlurPower=" + lumaBlurPower);

            }
            return true;
        }



        else if ((shellLine.contains("Input 1 width") && shellLine.contains("does not match input 0 width"))
                ||(shellLine.contains("Input 1 height") && shellLine.contains("does not match input 0 height"))
        ) {
            if (!isBackgroundColorEmpty() && mode == 86){
                useYuv444 = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the canvas, reduced by MediaHelper.gcd, differs from the configured ratio.
     * If gcd gives 120 for 1920x1080, that is 16:9, so "16:9" gives false and "1:1" gives true.
     * The ratio is compared as written, so "32:18" also gives true. A null ratio or one without
     * ':' gives false.
     */
    boolean needsAspectCrop(){
        boolean result = (aspectRatio !=null && aspectRatio.split(":").length > 1);
        if(result){
            int aw = canvasWidth / MediaHelper.gcd(canvasWidth, canvasHeight);
            int bh = canvasHeight / MediaHelper.gcd(canvasWidth, canvasHeight);
            int coefficient_w =  Integer.parseInt(aspectRatio.split(":")[0]);
            int coefficient_h =  Integer.parseInt(aspectRatio.split(":")[1]);


            result = !(aw == coefficient_w && coefficient_h == bh);

        }


        return result;
    }

    /**
     * Same null-or-empty test that appendStackBackground uses to choose colour pads over blurred
     * pads.
     */
    boolean isBackgroundColorEmpty()
    {
        return backgroundColor == null || backgroundColor.length() == 0;
    }

    /**
     * Same check buildFilterGraph uses before building the region chain.
     */
    boolean hasItems()
    {
        return items != null && items.size() > 0;
    }

}
