/*
 * Posts a new topic from the shared compose layout. Each Send tap reads the title and text, then
 * runs newTopic through a ForumActionTask for the forum and module passed in the intent. On
 * success the task closes the screen with result 1; otherwise it shows a toast and the screen
 * stays.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.learn.excel.macros.R;

import java.util.concurrent.Callable;

import service.ForumService.ActionResult;

/**
 * Posts a new topic, title and text, to the ARG_FORUM_ID forum, and closes with result 1 once the
 * server takes it.
 */
public class ForumNewTopicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_compose);
        setTitle(R.string.new_thread);

        final ApplicationContext applicationContext = (ApplicationContext) getApplicationContext();
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        // getStringExtra gives null when the caller sent no forum id.
        final String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        final EditText title = (EditText) findViewById(R.id.title);
        final EditText text = (EditText) findViewById(R.id.text);
        // The compose layout is shared with new conversations, and a topic has no recipient, so
        // that field is hidden.
        findViewById(R.id.recipient).setVisibility(View.GONE);

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at tap time, on the main thread, and captured as finals for the background
                // call.
                final String topicTitle = title.getText().toString();
                final String topicText = text.getText().toString();
                new ForumActionTask(ForumNewTopicActivity.this, 1, new Callable<ActionResult>() {
                    @Override
                    public ActionResult call() {
                        return applicationContext.forumManager.newTopic(moduleId, forumId, topicTitle, topicText);
                    }
                }).execute();
            }
        });
    }
}
