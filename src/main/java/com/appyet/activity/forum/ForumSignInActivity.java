/*
 * Signs the account in from a user name and password form. Each tap reads both fields and runs
 * signIn through a ForumActionTask. That task closes with RESULT_OK on success; otherwise it shows
 * the server's message or the standard error.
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
 * Signs the ARG_MODULE_ID module's account in with a user name and password, and closes on success.
 */
public class ForumSignInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);

        final ApplicationContext applicationContext = (ApplicationContext) getApplicationContext();
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        final EditText userName = (EditText) findViewById(R.id.user_name);
        final EditText password = (EditText) findViewById(R.id.password);

        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String name = userName.getText().toString();
                // Captured at tap time so the background call sees what was typed when Send was
                // pressed.
                final String secret = password.getText().toString();
                // RESULT_OK here, where the compose screens finish with 1.
                new ForumActionTask(ForumSignInActivity.this, RESULT_OK, new Callable<ActionResult>() {
                    @Override
                    public ActionResult call() {
                        return applicationContext.forumManager.signIn(moduleId, name, secret);
                    }
                }).execute();
            }
        });
    }
}
