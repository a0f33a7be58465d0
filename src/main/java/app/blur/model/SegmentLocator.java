/*
 * Finds the blur selection whose time range covers a playback time, for times that do not go back
 * before the last matched segment. A cursor remembers that match and the search only moves forward
 * from it. A null or empty list, or a time no later segment covers, returns fallbackSegment.
 */
package app.blur.model;

import android.util.Log;

import java.util.ArrayList;

public class SegmentLocator {
    public ArrayList<BlurSelection> segments;
    public BlurSelection fallbackSegment;
    int currentIndex = 0;
    public int outputWidth = 0;
    public int outputHeight = 0;

    public SegmentLocator(ArrayList<BlurSelection> segments) {
        this.segments = segments;
    }

    //we keep track of the last segment used and search forward from it
    public BlurSelection findSegment(long timeInMillis) {
        if (segments == null || segments.size() <= 0)
            return fallbackSegment;
        BlurSelection blurSelection = segments.get(currentIndex);
        // Both ends of a range are inclusive; e.g. a segment from 1000 to 2000 matches both 1000
        // and 2000.
        if (blurSelection.startTime <= timeInMillis && blurSelection.endTime >= timeInMillis) {
            Log.i("MYATest", "timeInMillis=" + timeInMillis + " " + blurSelection.startTime + " " + blurSelection.endTime);
            return blurSelection;
        }
        Log.i("MYATest", "in else timeInMillis=" + timeInMillis + " " + blurSelection.startTime + " "+ blurSelection.endTime);
        if(currentIndex<segments.size()-1) {
            // Earlier segments are never revisited, so seeking back before the current one returns
            // fallbackSegment. A miss leaves currentIndex where it was.
            for (int i = currentIndex + 1; i < segments.size(); i++) {
                blurSelection = segments.get(i);
                Log.i("MYATest", "ni->timeInMillis=" + timeInMillis + " " + blurSelection.startTime + " "+ blurSelection.endTime);
                if (blurSelection.startTime <= timeInMillis && blurSelection.endTime >= timeInMillis) {
                    currentIndex = i;
                    return blurSelection;
                }
            }
        }
        return fallbackSegment;
    }
}
