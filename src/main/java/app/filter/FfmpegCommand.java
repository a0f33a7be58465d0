package app.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.blur.model.BlurConstants;
import app.blur.model.BlurSelection;
import app.blur.model.Dimension;
import app.blur.model.MediaStreamInfo;

import util2.MediaHelper;
import util2.PrefsStore;

/**
 * Collects the settings for one ffmpeg run. It is filled only through Builder, whose getCommand
 * turns it into an argument list.
 */
public class FfmpegCommand {
    private String inputPath;
    private String outputPath;
    private String videoCodec;
    private String audioCodec;
    private String format;
    private ArrayList<Integer> removedIndexes;
    private boolean copyAudio = true;
    private MediaStreamInfo settings;
    private int mode;
    private int rotation;
    private Dimension targetSize;
    private boolean singleFrame = false;
    private boolean constantFrameRate = false;
    private StackFilterBuilder filterGraph;
    private boolean scaleEnabled = false;
    private ArrayList<BlurSelection> streams;
    private boolean shortest;
    private int crf;

    /**
     * A Builder wraps a single FfmpegCommand and mutates it in place. setAreas must run
     * before getCommand, because getCommand reads streams and filterGraph without null checks.
     * withSettings is needed when mode is 87 and a stream has a file path, and whenever mode is
     * not 86, since addPreset and addCrf read settings.
     */
    public static class Builder {
        private FfmpegCommand command;

        public void reset() {
        }

        /**
         * Stores input and output paths for building an FFmpeg command.
         *
         * @param inputPath  the input file path
         * @param outputPath the output file path
         */
        public Builder(String inputPath, String outputPath, int mode, int rotation, Dimension targetSize) {
            this.command = new FfmpegCommand();
            command.inputPath = inputPath;
            command.outputPath = outputPath;
            command.mode = mode;
            command.rotation = rotation;
            command.targetSize = targetSize;
        }

        /**
         * Accepts a log level and ignores it.
         *
         * @param logLevel ignored log level
         * @return this builder
         */
        public Builder withLogLevel(String logLevel) {
            return this;
        }

        /**
         * Stores the current output path.
         *
         * @param outputPath target output path
         * @return this builder
         */
        public Builder setOutputPath(String outputPath) {
            command.outputPath = outputPath;
            return this;
        }

        /**
         * Sorts the selected blur streams and stores them together with the blur defaults.
         *
         * @param streams blur selections
         */
        public void setAreas(ArrayList<BlurSelection> streams, int blurPower, String aspectRatio, int width, int height, boolean autoAdjust, int backgroundBlur, int pixelFactor, String backgroundColor) {
            // Sorts the caller's list in place: items with a file path first, then the rest, and
            // on each side unselected-area items first. Equal blurType on the same side compares
            // as 0, so those keep their order. A null or empty list is passed on unsorted.
            if (streams != null && streams.size() > 0) {
                Collections.sort(streams, (current, other) -> {
                    boolean otherIsMask = other.maskPath != null && other.maskPath.length() > 0;
                    if (otherIsMask != (current.maskPath != null && current.maskPath.length() > 0)) {
                        return otherIsMask ? 1 : -1;
                    }

                    if (other.blurType == current.blurType) {
                        return 0;
                    }

                    if (other.blurType == BlurConstants.blurUnSelectedAreaType) {
                        return 1;
                    }

                    return -1;
                });
            }
            command.filterGraph = new StackFilterBuilder(command.mode, streams, blurPower, aspectRatio, width, height, backgroundBlur, pixelFactor, backgroundColor);
            command.streams = streams;
            command.shortest = autoAdjust;
        }

        /**
         * Accepts a filter name and ignores it.
         *
         * @param filterName ignored filter name
         */
        public void ignoreArg(String filterName) {
        }

        /**
         * Limits the output to a single video frame.
         */
        public void enableSingleFrame() {
            command.singleFrame = true;
        }

        /**
         * Adds "-vsync 2" to the output options.
         */
        public void enableConstantFrameRate() {
            command.constantFrameRate = true;
        }

        /**
         * Returns the filter graph builder.
         */
        public StackFilterBuilder getFilterGraph() {
            return command.filterGraph;
        }

        /**
         * Enables scaling of the input video in the filter graph.
         */
        public void enableScale() {
            command.scaleEnabled = true;
        }

        /**
         * Stores which output indexes should be excluded from the final graph.
         *
         * @param removed label of the output to remove
         */
        public void addRemovedIndex(String removed) {
            if (command.removedIndexes == null) {
                command.removedIndexes = new ArrayList<>();
            }

            // A label such as "output3" becomes index 3. Labels that are not integers are ignored,
            // and an index already stored is not added twice.
            removed = removed.replace("output", "").trim();

            if (MediaHelper.isInteger(removed)
                    && !command.removedIndexes.contains(Integer.parseInt(removed))) {
                command.removedIndexes.add(Integer.parseInt(removed));
            }
        }

        /**
         * Muxing queue size; 0 leaves the option out.
         */
        private int queueSize = 0;

        /**
         * Increases the muxing queue size for filter-heavy pipelines.
         */
        public void enlargeQueue() {
            // Each call adds 1024, so two calls give 2048. At 0 the option is left out.
            queueSize += 1024;
        }

        /**
         * Chooses whether the original audio stream should be stream-copied.
         *
         * @param copyAudio copy audio flag
         * @return this builder
         */
        public Builder setCopyAudio(boolean copyAudio) {
            command.copyAudio = copyAudio;
            return this;
        }

        /**
         * Stores the source metadata needed to choose codec flags.
         *
         * @param streamInfo probed stream settings
         * @return this builder
         */
        public Builder withSettings(MediaStreamInfo streamInfo) {
            command.settings = streamInfo;
            return this;
        }

        /**
         * Builds the FFmpeg argument list.
         */
        public ArrayList<String> getCommand() {
            // Argument order matters. Global flags come first, then every -i input, then the
            // graph, then maps and codec options, and the output path last. The opening quote
            // added with -filter_complex is closed by a separate "\"" element, so the list only
            // forms a valid command when its elements are joined into one string.
            final ArrayList<String> args = new ArrayList<>();
            ArrayList<String> filters;

            filters = new ArrayList<>();

            args.add("-hide_banner");
            args.add("-y");

            args.add("-i");
            args.add("\"" + command.inputPath + "\"");

            String lastOverlayAddress = "[0:v]";
            String streamRenderer = "[0:v]";

            int count = 0;
            // This is never changed here, so the fallback and extra labels below are always stored
            // under key 0.
            Integer streamCount = 0;

            for (int i = 0; i < command.streams.size(); i++) {
                String filePath = command.streams.get(i).maskPath;

                if (filePath != null && filePath.length() > 0) {
                    // Inputs are numbered from 1 in list order, counting only streams that have a
                    // file path. In mode 87 each one is looped and cut to the video duration
                    // truncated to whole seconds, so 12.8 s gives "-t 12".
                    if (command.mode == 87)
                    {
                        // loop and cut it to video duration ...
                        args.add("-loop");
                        args.add("1");
                        args.add("-i");
                        args.add("\"" + command.streams.get(i).maskPath + "\"");
                        args.add("-t");
                        args.add(String.valueOf((int)command.settings.videoDuration));

                    } else {
                        args.add("-i");
                        args.add("\"" + command.streams.get(i).maskPath + "\"");
                    }
                }
            }

            args.add("-filter_complex \"");

            StringBuilder inputs = new StringBuilder();

            HashMap<Integer, String> blurredAreas = new HashMap<>();

            boolean transposeVideo = command.mode == 86 && command.rotation > 0;
            // When both flags hold, scaling wins and the rotation is not applied.
            boolean cropToTarget = (command.mode == 87 && command.scaleEnabled) || command.targetSize != null;
            String genericRenderer = "[0:v]";

            if (transposeVideo || cropToTarget) {
                //resolve video scale and transpose
                String scale;
                if (cropToTarget){
                    if (command.targetSize != null) {
                        scale = "[0:v]scale=" + command.targetSize.width + ":" + command.targetSize.height;
                    } else {
                        // This rounds each side down to an even size, so 1921x1081 becomes
                        // 1920x1080.
                        scale = "[0:v]scale='iw-mod(iw,2)':'ih-mod(ih,2)'";
                    }
                } else if (command.rotation == 90) {
                    scale = "[0:v]transpose=1";
                } else if (command.rotation == 180){
                    scale = "[0:v]transpose=2,transpose=2";
                } else if (command.rotation == 270){
                    scale = "[0:v]transpose=2";
                } else {
                    scale = "[0:v]";
                }

                //count selection / non selection
                if (command.filterGraph.hasItems()) {
                    count = 0;
                    boolean plainAreaUsed = false;
                    boolean mixedOrder = false;
                    boolean outerAreaUsed = false;
                    for (int i = 0; i < command.streams.size(); i++) {
                        final BlurSelection item = command.streams.get(i);

                        String filePath = item.maskPath;
                        boolean isMask = filePath != null && filePath.length() > 0;
                        if(isMask || item.color == null || item.color.length() == 0) {
                            //labels a split output for this area
                            inputs.append("[er");
                            inputs.append(count);
                            inputs.append("]");
                            blurredAreas.put(i, "[er" + count + "]");
                            count = count + 1;
                        }
                        if (item.blurType == BlurConstants.blurUnSelectedAreaType || isMask) {
                            inputs.append("[ero");
                            inputs.append(count);
                            inputs.append("]");

                            String currentValue = blurredAreas.get(i);
                            if (currentValue != null) {
                                currentValue += ",";
                            } else {
                                currentValue = "";
                            }

                            currentValue += "[ero" + count + "]";
                            blurredAreas.put(i, currentValue);

                            count = count + 1;

                            if (plainAreaUsed) {
                                mixedOrder = true;
                            }

                            outerAreaUsed = true;
                        } else {
                            plainAreaUsed = true;

                            if (outerAreaUsed) {
                                mixedOrder = true;
                            }
                        }
                    }

                    // When no item received a label, a single [er0] output is used.
                    if (blurredAreas.size() == 0) {
                        blurredAreas.put(streamCount, "[er0]");
                        inputs.append("[er0]");

                        count = 1;
                    } else if (plainAreaUsed && !mixedOrder) {
                        if (blurredAreas.get(streamCount) != null) {
                            blurredAreas.put(streamCount, blurredAreas.get(streamCount) + ",[ero]");
                        } else {
                            blurredAreas.put(streamCount, "[ero]");
                        }

                        inputs.append("[ero]");
                        count++;
                    }

                    //resolve new entry point for video filters
                    lastOverlayAddress = blurredAreas.values().toArray()[0].toString();

                    if (lastOverlayAddress.contains(",")) {
                        streamRenderer = lastOverlayAddress.split(",")[1];
                        lastOverlayAddress = lastOverlayAddress.split(",")[0];
                    } else {
                        streamRenderer = blurredAreas.values().toArray()[blurredAreas.size()-1].toString();
                    }
                } else {
                    lastOverlayAddress = "[0:v]";
                    streamRenderer = "[0:v]";
                }

                //count area that has to be blurred or used for setup entry point
                if (count == 0) {
                    //creates a basic split of existent area
                    if (command.filterGraph.needsAspectCrop()) {
                        lastOverlayAddress = "[er1]";
                        if (command.filterGraph.isBackgroundColorEmpty()) {
                            genericRenderer = "[er2]";
                            filters.add(scale + ",split=2[er1][er2];");
                        } else {
                            genericRenderer = "[er1]";
                            filters.add(scale + "[er1];");
                        }
                    } else {
                        genericRenderer = "[0:v]";
                    }
                } else {
                    //insert a filter split for n number of group
                    if (command.filterGraph.needsAspectCrop()) {
                        if (command.filterGraph.isBackgroundColorEmpty()) {
                            // This adds one more split output, so that split=count still matches
                            // the number of labels.
                            count++;
                            genericRenderer = "[era" + count + "]";
                            inputs.append("[era");
                            inputs.append(count);
                            inputs.append("]");
                        } else {
                            genericRenderer = "";
                        }
                    } else {
                        genericRenderer = "[0:v]";
                    }


                    String gen = inputs.toString();
                    if (!streamRenderer.equals("[0:v]")) {
                        //moves the stream renderer label to the end of the split outputs
                        String searchVal = streamRenderer;
                        // This moves the renderer label last. For example, "[er0][ero1][er2]" with
                        // renderer [ero1] becomes "[er0][er2][ero1]".
                        gen = gen.replace(searchVal, "") + searchVal;
                    }

                    //removes excluded outputs
                    if (command.removedIndexes != null) {
                        // Indexes refer to label positions after the reordering above. Each
                        // removal re-splits the shortened string, so later indexes count from the
                        // reduced list. Removing 1 from "[er0][er2][ero1]" drops [er2].
                        // Out-of-range indexes are skipped.
                        for (Integer index : command.removedIndexes) {
                            String[] workspace = gen.split("]");
                            if (workspace.length > index) {
                                String searchVal = workspace[index] + "]";
                                gen = gen.replace(searchVal, "");
                                count--;
                            }
                        }
                    }

                    // The split count must equal the number of labels left in gen for ffmpeg to
                    // accept the graph.
                    filters.add(scale + ",split=" + count + gen + ";");
                }
            } else {
                lastOverlayAddress = "[0:v]";
                streamRenderer = "[0:v]";
            }

            //set up overlay filter graph
            if (command.mode == 86) {
                enableSingleFrame();
            }

            String overlayGraph;
            if (command.filterGraph.needsAspectCrop()) {
                overlayGraph = command.filterGraph.buildFilterGraph(lastOverlayAddress, streamRenderer, genericRenderer, blurredAreas);
            } else {
                overlayGraph = command.filterGraph.buildOverlayChain(blurredAreas, lastOverlayAddress, streamRenderer);
            }
            //add overlay graphs after the split graph
            filters.add(overlayGraph);

            // The split segment ends in ";" and comes first, so the overlay graph that follows can
            // use its labels.
            StringBuilder filterGraph = new StringBuilder();
            for (int i = 0; i < filters.size(); i++) {
                filterGraph.append(filters.get(i));
            }
            filters.clear();
            filters.add(filterGraph.toString());

            args.addAll(filters);
            filters.clear();
            args.add("\"");

            //add output stream mapping
            args.add("-map");
            // The mapped label must match the final output label of the chosen graph.
            if (command.filterGraph.needsAspectCrop()) {
                args.add("\"[stack]\"");
            } else {
                args.add(command.filterGraph.getLastOutputLabel());
            }

            // Mode 86 gets no audio mapping and no codec, preset or crf options.
            if (command.mode != 86) {

                args.add("-map");
                // The trailing "?" makes the audio map optional, so inputs without audio do not
                // fail.
                args.add("0:a?");

                //audio and video codec options
                if (command.copyAudio) {
                    args.add("-c:a");
                    args.add("copy");
                } else if (command.audioCodec != null) {
                    args.add("-c:a");
                    args.add(command.audioCodec);
                }

                if (command.videoCodec != null && command.videoCodec.length() > 0) {
                    args.add("-c:v");
                    args.add(command.videoCodec);
                }
                addPreset(args);
                addCrf(args);
            }

            addFrameOptions(args);

            if (command.mode == 87) {
                args.add("-f mp4");
            } else if (command.format != null) {
                args.add("-f " + command.format);
            }

            // ffmpeg applies options to the output that follows them, so the path must come last.
            args.add("\"" + command.outputPath + "\"");

            return args;
        }

        /**
         * Adds frame count, muxing queue size, vsync and shortest options.
         */
        private void addFrameOptions(ArrayList<String> args) {
            if (command.singleFrame) {
                args.add("-frames:v");
                args.add("1");
            }

            if (queueSize > 0) {
                args.add("-max_muxing_queue_size");
                args.add(String.valueOf(queueSize));
            }

            if (command.constantFrameRate) {
                args.add("-vsync");
                args.add("2");
            }

            if (command.shortest) {
                args.add("-shortest");
            }
        }

        /**
         * Adds a preset only for sources that are not MPEG-4. The stored preference 618, which is
         * also the default, adds nothing. 622, 619, 620 and 621 map to ultrafast, fast, slow and
         * veryslow.
         */
        private void addPreset(ArrayList<String> args){
            if (command.settings.isNotMpeg4()) {
                int videoSelectedSpeed = (Integer) PrefsStore.getValue("PreferenceVideoSelectedSpeed", 618);

                if(videoSelectedSpeed != 618)
                {
                    args.add("-preset");

                    if(videoSelectedSpeed == 622)
                    {
                        args.add("ultrafast");
                    }
                    else if(videoSelectedSpeed == 619)
                    {
                        args.add("fast");
                    }
                    else if(videoSelectedSpeed == 620)
                    {
                        args.add("slow");
                    }
                    else if(videoSelectedSpeed == 621)
                    {
                        args.add("veryslow");
                    }
                }
            }
        }

        /**
         * A crf of 0 or less leaves the option out.
         */
        private void addCrf(ArrayList<String> args){
            if (command.settings.isNotMpeg4() && command.crf > 0) {
                args.add("-crf");
                args.add(String.valueOf(command.crf));
            }
        }

        /**
         * Rounds the video down to even sizes (the scale step of getCommand).
         */
        public void fixOddDimensions() {
            command.scaleEnabled = true;
        }

        /**
         * Encodes the video with ffmpeg's own MPEG-4 encoder instead of the output's default one.
         */
        public void reencodeVideo() {
            command.videoCodec = "mpeg4";
        }

        /**
         * Encodes the audio with the given encoder instead of copying it.
         */
        public void setAudioCodec(String audioCodec) {
            command.copyAudio = false;
            command.audioCodec = audioCodec;
        }

        /**
         * The output format of a mode other than 87, which always writes mp4.
         */
        public void setFormat(String format) {
            command.format = format;
        }

        /**
         * Sets the shortest option.
         */
        public void enableShortest() {
            // setAreas also writes this flag from autoAdjust, so whichever call runs last
            // decides it.
            command.shortest = true;
        }
    }
}
