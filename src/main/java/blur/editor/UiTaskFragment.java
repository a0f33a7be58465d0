/*
 * Runs UI tasks on the main thread as soon as the fragment can. runWhenReady posts through the
 * activity or view when either is available and otherwise queues the task. onActivityCreated
 * flushes the queue. Both methods are synchronized, so a task cannot be added while the queue
 * drains.
 */
package blur.editor;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class UiTaskFragment extends Fragment{

    private ArrayList<Runnable>pendingTasks = new ArrayList<>();

    @Override
    public synchronized void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        if(isAdded() && getActivity()!=null){
            for(Runnable task: pendingTasks)
                getActivity().runOnUiThread(task);
        }
        else {
            // Without a view the queue is kept, not cleared.
            if(getView()==null){return;}
            for(Runnable task: pendingTasks)
                getView().post(task);
        }
        pendingTasks.clear();
    }//end method

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    public synchronized void runWhenReady(Runnable task){
        if(isAdded() && getActivity()!=null)
            getActivity().runOnUiThread(task);
        else if(getView()!=null)
            getView().post(task);
        else
            pendingTasks.add(task);
    }
}
