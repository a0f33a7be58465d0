/*
 * Holds a start and end time with optional text fields, copied field by field and printed by its
 * times alone.
 */
package app.blur.model;

import java.io.Serializable;

public class TimeRange implements Serializable {
    public long start = 0;
    public long end = 0;
    public String title = null;
    public String subtitle = null;
    public String tag = null;
    public String sourcePath = null;
    public String outputPath = null;
    public String label = null;
    public String note = null;

    public TimeRange() {

    }

    /**
     * Copies all nine fields; the strings are shared, and Java strings cannot be changed, so
     * reassigning a field on one instance never reaches the other.
     */
    public TimeRange copy() {
        TimeRange duration = new TimeRange();
        duration.start = this.start;
        duration.end = this.end;
        duration.title = this.title;
        duration.subtitle = this.subtitle;
        duration.sourcePath = this.sourcePath;
        duration.outputPath = this.outputPath;
        duration.label = this.label;
        duration.note = this.note;
        duration.tag = this.tag;
        return duration;
    }

    @Override
    public String toString() {
        try {
            // Only start and end appear, so ranges differing only in their text fields print
            // alike.
            return "StartTime=" + start + " EndTime=" + end;
        } catch (Exception e) {

        }
        return super.toString();
    }
}
