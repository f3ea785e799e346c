/*
 * Holds the chat's task list, adapter and presenter across activity recreation. Because the
 * fragment is retained, this same object and its fields survive a configuration change, and the
 * rebuilt activity reads them back through the getters. Each field is null until its setter is
 * called.
 */
package com.fendavan.sdk.instabot;

import android.app.Fragment;
import android.os.Bundle;

import java.util.List;

/**
 * Headless fragment kept across configuration changes, holding the chat's presenter, adapter and
 * pending view tasks.
 */
public class DataFragment extends Fragment {

    private List<InstabotQueue.Task> taskList;
    private InstabotConversationAdapter adapter;
    private InstabotPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate so this instance is kept when the activity is rebuilt. Without it
        // the stored objects would be lost on rotation.
        setRetainInstance(true);
    }

    public List<InstabotQueue.Task> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<InstabotQueue.Task> taskList) {
        this.taskList = taskList;
    }

    public InstabotConversationAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(InstabotConversationAdapter adapter) {
        this.adapter = adapter;
    }

    public InstabotPresenter getPresenter() {
        return presenter;
    }

    public void setPresenter(InstabotPresenter presenter) {
        this.presenter = presenter;
    }
}
