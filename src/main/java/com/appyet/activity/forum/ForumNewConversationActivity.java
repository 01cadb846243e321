/*
 * Sends a new conversation from the shared compose layout. Each Send tap reads the recipient,
 * title and text fields at that moment. It then runs newConversation through a ForumActionTask.
 * That task finishes this activity with result 1 on success; on failure it shows a toast and the
 * form stays filled for another try.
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
 * Sends a new conversation, title and text, to the recipient named, and closes with result 1 once
 * the server takes it.
 */
public class ForumNewConversationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_compose);
        setTitle(R.string.new_conversation);

        final ApplicationContext applicationContext = (ApplicationContext) getApplicationContext();
        // 0 when the caller passed no module id.
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        final EditText recipient = (EditText) findViewById(R.id.recipient);
        final EditText title = (EditText) findViewById(R.id.title);
        final EditText text = (EditText) findViewById(R.id.text);

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read on the main thread, before the task starts, because the
                // background call must not touch views.
                final String to = recipient.getText().toString();
                final String conversationTitle = title.getText().toString();
                final String conversationText = text.getText().toString();
                // Result 1 is what the caller's onActivityResult sees once the server accepts.
                new ForumActionTask(ForumNewConversationActivity.this, 1, new Callable<ActionResult>() {
                    @Override
                    public ActionResult call() {
                        return applicationContext.forumManager.newConversation(moduleId, to, conversationTitle, conversationText);
                    }
                }).execute();
            }
        });
    }
}
