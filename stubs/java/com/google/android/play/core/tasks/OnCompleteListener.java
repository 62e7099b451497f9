// Stand-in for the Play Core task API (com.google.android.play.core.tasks): a listener of a Task.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
