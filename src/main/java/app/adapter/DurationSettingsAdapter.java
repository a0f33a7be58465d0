/*
 * Edits a list of start and end times for a video, one RecyclerView row per range, with hour,
 * minute and second fields for each end. The constructor copies the given ranges, and
 * onBindViewHolder splits each range's milliseconds into field text. Text watchers then store
 * whatever the user types as strings on that range. findFirstInvalid later parses those strings
 * through validateInterval, writes back milliseconds or an error message onto every range, and
 * rebinds rows whose message changed. The start and end values in getItems follow the typed text
 * only after findFirstInvalid has run.
 */
package app.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briderio.blurimagevideo.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.blur.model.TimeRange;

import util2.MediaHelper;

public class DurationSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows owned by the adapter. On each TimeRange, start and end hold milliseconds. subtitle,
     * sourcePath and outputPath hold the start hour, minute and second text, and label, note and
     * tag hold the same for the end. title holds the row's error message, which is empty once the
     * row passes.
     */
    private ArrayList<TimeRange> items;
    private Context context;
    /**
     * Video length in milliseconds, the unit of every time here. A value of 0 turns off the
     * upper-bound check in validateInterval and lets a start later than the end be reported as
     * such.
     */
    private long videoDuration;

    /**
     * The adapter works on its own copies, so edits to the rows never touch the TimeRange objects
     * the caller passed in.
     */
    public DurationSettingsAdapter(Context context, long videoDuration, ArrayList<TimeRange> items) {

        // A null or empty list is replaced by one range whose end is the video length, so the
        // adapter starts with at least one row.
        if(items == null || items.size() ==0) {
            items = new ArrayList<>();
            TimeRange timeRange = new TimeRange();
            timeRange.end = (videoDuration);
            items.add(timeRange);
        }


        this.items = new ArrayList<>();

        // Only start and end are copied. Each clone's text and message fields are as a new
        // TimeRange has them, so the first bind builds the field text from the times.
        for(TimeRange range: items) {
            TimeRange clone = new TimeRange();
            clone.end = range.end;
            clone.start = range.start;
            this.items.add(clone);
        }

        this.videoDuration = videoDuration;
        this.context = context;
    }

    /**
     * Parses the six text fields of one range into start and end milliseconds and checks them
     * against each other and against the video length. On success it stores both times on the
     * range and clears title. On failure it puts a message in title, leaves start and end as they
     * were, and returns false.
     */
    private boolean validateInterval(TimeRange timeRange) {

        long startHour,endHour, startMinute,endMinute,startSecond,endSecond,startMillies,endMillies;

        long startTime;
        long endTime;

        MediaHelper.writeDebugLog("Inside isDurationIntervalValid:videoDuration "+videoDuration);

        //Convert given start and end time to milliseconds, i.e. As per long value.
        String strStartHour = timeRange.subtitle!=null?timeRange.subtitle:"";
        // Null text becomes an empty string so the checks below never see null; any text the
        // MediaHelper checks reject counts as 0.
        String strStartMinute = timeRange.sourcePath!=null?timeRange.sourcePath:"";
        String strStartSecond = timeRange.outputPath!=null?timeRange.outputPath:"";
        String strEndHour = timeRange.label!=null?timeRange.label:"";
        String strEndMinute = timeRange.note!=null?timeRange.note:"";
        String strEndSecond = timeRange.tag!=null?timeRange.tag:"";

        if(MediaHelper.isInteger(strStartHour))
            startHour = Integer.parseInt(strStartHour);
        else
            startHour = 0;

        if(MediaHelper.isInteger(strStartMinute))
            startMinute = Integer.parseInt(strStartMinute);
        else
            startMinute = 0;

        // Seconds may carry a fraction, split at the dot: "12.5" gives 12 s and 500 ms, and ".75"
        // gives 0 s and 750 ms. Text with nothing after the dot, such as "12.", splits into a
        // single part and goes through the whole-number branch as 12 s.
        if(MediaHelper.isDouble(strStartSecond)) {

            if (strStartSecond.split("\\.").length > 1) {
                String[] arr = strStartSecond.split("\\.");
                startSecond = arr[0].length() > 0 ? Integer.parseInt(arr[0]) : 0;
                startMillies = arr[1].length() > 0 ? (long) (Float.parseFloat("." + arr[1]) * 1000) : 0;
            } else {
                startSecond = (long) Float.parseFloat(strStartSecond);
                startMillies = 0;
            }
        } else {
            startSecond = 0;
            startMillies = 0;
        }

        if(MediaHelper.isInteger(strEndHour))
            endHour = Integer.parseInt(strEndHour);
        else
            endHour = 0;

        if(MediaHelper.isInteger(strEndMinute))
            endMinute = Integer.parseInt(strEndMinute);
        else
            endMinute = 0;

        // End seconds follow the same rules as start seconds.
        if(MediaHelper.isDouble(strEndSecond)) {

            if (strEndSecond.split("\\.").length > 1) {
                String[] arr = strEndSecond.split("\\.");
                endSecond = arr[0].length() > 0 ? Integer.parseInt(arr[0]) : 0;
                endMillies = arr[1].length() > 0 ? (long) (Float.parseFloat("." + arr[1]) * 1000) : 0;
            } else {
                endSecond = (long) Float.parseFloat(strEndSecond);
                endMillies = 0;
            }
        } else {
            endSecond = 0;
            endMillies = 0;
        }

        //Also validate that endTime < videoDuration
        startTime = TimeUnit.HOURS.toMillis(startHour)+TimeUnit.MINUTES.toMillis(startMinute)+TimeUnit.SECONDS.toMillis(startSecond)+startMillies;
        // Example: 1 h, 2 min and "5.5" s give 3600000 + 120000 + 5000 + 500 = 3725500 ms.
        endTime = TimeUnit.HOURS.toMillis(endHour)+TimeUnit.MINUTES.toMillis(endMinute)+TimeUnit.SECONDS.toMillis(endSecond)+endMillies;

        MediaHelper.writeDebugLog("Inside isDurationIntervalValid:startTime "+ MediaHelper.formatDuration(startTime)+",endTime:"+MediaHelper.formatDuration(endTime));

        // An end within 500 ms of the video length, on either side, snaps to it. Example: with a
        // length of 61234 ms, an end typed as 0:1:1 gives 61000 ms. The gap of 234 is under 500,
        // so the end becomes 61234 and the range check below passes.
        if(Math.abs(endTime - videoDuration ) < 500) {
            endTime = videoDuration;
        }



        // Start after end is reported here only when the video length is unknown (0) or the end
        // lies before the video's end and the start no later than it. Otherwise the range check
        // below reports the row as out of bounds instead.
        if (startTime > endTime && (videoDuration == 0 || (endTime < videoDuration && startTime <= videoDuration))) {

            MediaHelper.writeDebugLog("Inside first condition error is:"+ context.getString(R.string.duration_settings_validation_message));

            timeRange.title = context.getString(R.string.duration_settings_validation_message);
            return false;
        }

        // This check runs only when the length is known, and fails if either time is past the
        // length. It runs after the snap, so an end up to 499 ms over still passes.
        if(videoDuration > 0 && (endTime > videoDuration || startTime > videoDuration)) {
            MediaHelper.writeDebugLog("Inside second condition error is:"+ context.getString(R.string.duration_settings_validation_message_2));
            String formattedVideoDuration = MediaHelper.formatDuration(videoDuration);
            // The second message is a format string, filled with the video length as
            // formatDuration renders it, using MediaHelper's US locale.
            String errorMessage = String.format(MediaHelper.getUsLocale(),context.getString(R.string.duration_settings_validation_message_2),formattedVideoDuration);

            timeRange.title = errorMessage;
            return false;
        }

        MediaHelper.writeDebugLog("No error while saving duration settings");

        // Times are stored only on success, so a failing row keeps its last good times.
        timeRange.start = startTime;
        timeRange.end = endTime;
        timeRange.title = "";
        return true;
    }

    /**
     * Appends a range covering the whole video and shows it as the last row. Its text fields are
     * left as a new TimeRange has them, so the bind fills them from 0 and the video length.
     */
    public void addItem() {
        TimeRange newItem = new TimeRange();
        newItem.start = 0L;
        newItem.end = videoDuration;
        items.add(newItem);

        notifyItemInserted(items.size()-1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Validates every row rather than stopping at the first failure, so each row's message and
     * times are brought up to date. Returns the index of the first failing row, or -1 when none
     * fails.
     */
    public int findFirstInvalid() {

        int firstErrorIndex = -1;

        String errorString;

        boolean isErrorPreviousIndex;

        for(int i =0; i< items.size(); i++) {

            // The old message is read before validateInterval overwrites title, so the two can be
            // compared afterwards.
            errorString = items.get(i).title;
            isErrorPreviousIndex = (errorString!=null && items.get(i).title != null && items.get(i).title.length() > 0);
            if(!validateInterval(items.get(i))) {
                // A failing row is rebound when its message changed, so that the new text becomes
                // visible. Rebinding keeps the text the user typed.
                if(!items.get(i).title.equals(errorString)) {
                    notifyItemChanged(i);
                }
                if(firstErrorIndex == -1)
                    firstErrorIndex = i;
            } else if(isErrorPreviousIndex) {
                // A row that showed a message and now passes is rebound, so that the message goes.
                notifyItemChanged(i);
            }
        }
        return firstErrorIndex;
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public ArrayList<TimeRange> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter creates is a DurationViewHolder; the check only guards the
        // casts below.
        if(holder instanceof DurationViewHolder) {
            TimeRange timeRange = items.get(position);
            long startTime = timeRange.start;

            long endTime = timeRange.end;

            // An end of 0 is shown as the video length.
            endTime = endTime == 0 ? videoDuration : endTime;

            // The start is split by subtracting each whole unit in turn. Example: 3725500 ms gives
            // 1 h, leaving 125500; then 2 min, leaving 5500; then 5 s, leaving 500 ms.
            long startHour = TimeUnit.MILLISECONDS.toHours(startTime);
            startTime = startTime - TimeUnit.HOURS.toMillis(startHour);

            long startMinute = TimeUnit.MILLISECONDS.toMinutes(startTime);
            startTime = startTime - TimeUnit.MINUTES.toMillis(startMinute);

            long startSecond = TimeUnit.MILLISECONDS.toSeconds(startTime);
            startTime = startTime - TimeUnit.SECONDS.toMillis(startSecond);

            long startMillisecond = startTime;

            // A row that has text on its range (typed, or shown before) shows that text again;
            // only a new row gets its fields from its times.
            ((DurationViewHolder)holder).startHours.setText(timeRange.subtitle != null ? timeRange.subtitle : String.valueOf(startHour));


            // The shown text is written back onto the range. After a first bind the range
            // therefore keeps text for this field, and later binds show that text instead of
            // recomputing it from start.
            timeRange.subtitle = ((DurationViewHolder)holder).startHours.getText().toString();

            ((DurationViewHolder)holder).startHours.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    // Looks the row up by the holder's current position, as a recycled holder's
                    // listener stays on its fields when the holder shows another row.
                    TimeRange timeRange = items.get(holder.getBindingAdapterPosition());
                    timeRange.subtitle = sequence.toString();
                    MediaHelper.writeDebugLog("Start hours changed "+timeRange.subtitle);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });


            ((DurationViewHolder)holder).startMinutes.setText(timeRange.sourcePath != null ? timeRange.sourcePath : String.valueOf(startMinute));


            timeRange.sourcePath = ((DurationViewHolder)holder).startMinutes.getText().toString();

            ((DurationViewHolder)holder).startMinutes.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    TimeRange timeRange = items.get(holder.getBindingAdapterPosition());
                    timeRange.sourcePath = sequence.toString();
                    MediaHelper.writeDebugLog("Start minutes changed "+timeRange.sourcePath);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });



            ((DurationViewHolder)holder).startSeconds.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    TimeRange timeRange = items.get(holder.getBindingAdapterPosition());
                    timeRange.outputPath = sequence.toString();
                    items.set(holder.getBindingAdapterPosition(),timeRange);
                    MediaHelper.writeDebugLog("Start seconds changed "+timeRange.outputPath);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            //Convert milliseconds to float and add to startSecond.
            float startSecondValue = startSecond + ((float)(startMillisecond > 0? (1.0 * (startMillisecond)/1000):0));
            // Seconds show as float text: 5 s and 500 ms become "5.5", and whole seconds such as 5
            // become "5.0". validateInterval splits this text at the dot again.
            timeRange.outputPath = timeRange.outputPath != null ? timeRange.outputPath : String.valueOf(startSecondValue);
            ((DurationViewHolder)holder).startSeconds.setText(timeRange.outputPath);


            //Write the code for end time for given view.
            long endHour = TimeUnit.MILLISECONDS.toHours(endTime);
            // The end is split into units the same way as the start.
            endTime = endTime - TimeUnit.HOURS.toMillis(endHour);

            long endMinute = TimeUnit.MILLISECONDS.toMinutes(endTime);
            endTime = endTime - TimeUnit.MINUTES.toMillis(endMinute);

            long endSecond = TimeUnit.MILLISECONDS.toSeconds(endTime);
            endTime = endTime - TimeUnit.SECONDS.toMillis(endSecond);

            long endMillisecond = endTime;

            ((DurationViewHolder)holder).endHours.setText(timeRange.label != null ? timeRange.label : String.valueOf(endHour));


            timeRange.label = ((DurationViewHolder)holder).endHours.getText().toString();

            ((DurationViewHolder)holder).endHours.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    TimeRange timeRange = items.get(holder.getBindingAdapterPosition());
                    timeRange.label = sequence.toString();
                    items.set(holder.getBindingAdapterPosition(), timeRange);
                    MediaHelper.writeDebugLog("End hour changed "+timeRange.label);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });


            ((DurationViewHolder)holder).endMinutes.setText(timeRange.note != null ? timeRange.note : String.valueOf(endMinute));


            timeRange.note = ((DurationViewHolder)holder).endMinutes.getText().toString();

            ((DurationViewHolder)holder).endMinutes.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    TimeRange timeRange = items.get(holder.getBindingAdapterPosition());
                    timeRange.note = sequence.toString();
                    items.set(holder.getBindingAdapterPosition(), timeRange);
                    MediaHelper.writeDebugLog("End minutes changed "+timeRange.note);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });


            float endSecondValue = endSecond + (endMillisecond > 0? (float)(1.0 * (endMillisecond)/1000):0);

            ((DurationViewHolder)holder).endSeconds.setText(timeRange.tag != null ? timeRange.tag : String.valueOf(endSecondValue));

            // As with the other fields, the shown text is kept on the range.
            timeRange.tag = ((DurationViewHolder)holder).endSeconds.getText().toString();

            ((DurationViewHolder)holder).endSeconds.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    TimeRange timeRange = items.get(holder.getBindingAdapterPosition());
                    timeRange.tag = sequence.toString();
                    items.set(holder.getBindingAdapterPosition(), timeRange);
                    MediaHelper.writeDebugLog("End seconds changed "+timeRange.tag);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });


            // The message set by validateInterval is shown under the row. An empty or null title
            // hides the view, and GONE also frees its space.
            String errorString = timeRange.title;
            if(errorString != null && errorString.length() > 0) {

                ((DurationViewHolder)holder).errorText.setVisibility(View.VISIBLE);
                ((DurationViewHolder)holder).errorText.setText(timeRange.title);

            } else {
                ((DurationViewHolder)holder).errorText.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout and holder type.
        return new DurationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.duration_settings_list_item, parent, false));
    }

    /**
     * Holds the six time fields and the error text of one row, looked up once when the row view is
     * created.
     */
    private class DurationViewHolder extends RecyclerView.ViewHolder {
        EditText startHours,startMinutes,startSeconds,endHours,endMinutes,endSeconds;

        TextView errorText;

        DurationViewHolder(View itemView) {
            super(itemView);
            this.startHours = itemView.findViewById(R.id.et_start_hours);
            this.startMinutes = itemView.findViewById(R.id.et_start_minutes);
            this.startSeconds = itemView.findViewById(R.id.et_start_seconds);
            this.endHours = itemView.findViewById(R.id.et_end_hours);
            this.endMinutes = itemView.findViewById(R.id.et_end_minutes);
            this.endSeconds = itemView.findViewById(R.id.et_end_seconds);
            this.errorText = itemView.findViewById(R.id.txt_error);
        }
    }
}
