package com.talderia.fdmsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.entities.Users;
import com.talderia.mcframe.MCFacade;

/**
 * 修改用户密码: 原密码正确且两次新密码一致时保存
 */
public class UpdatePasswordActivity extends Activity {
	private EditText etUserName, etPassword, etNewPassword, etPasswordAg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleColor(Color.BLACK);
		setFinishOnTouchOutside(false);
		// Both layouts must contain the same view IDs, because the casts below assume them.
		if (((FDMCTL) MCFacade.Instance().GetCTL()).isSmallScreen())
			setContentView(R.layout.activity_update_password_td_8);
		else
			setContentView(R.layout.activity_update_password);
		etUserName = (EditText) findViewById(R.id.editTextusername);
		etPassword = (EditText) findViewById(R.id.editTextpassword);
		etNewPassword = (EditText) findViewById(R.id.editTextnewpassword);
		etPasswordAg = (EditText) findViewById(R.id.editTextpasswordag);
		etUserName.setText(MainActivity.USER_NAME);
		((TextView) findViewById(R.id.textViewexit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((ImageView) findViewById(R.id.buttonok)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageResource(R.drawable.ok1g);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageResource(R.drawable.ok1w);
					// Saving happens on ACTION_UP only; ACTION_DOWN just swaps the image.
					Update();
				}
				// Returning false leaves the event unconsumed.
				return false;
			}
		});
	}

	private void Update() {
		String name = etUserName.getText().toString();
		String newPassword = etNewPassword.getText().toString();
		// The old password is checked first; if it fails, nothing else is compared.
		if (!Users.u.Login(name, etPassword.getText().toString())) {
			Show("原密码错误");
		} else if (newPassword.equals("") || !newPassword.equals(etPasswordAg.getText().toString())) {
			Show("两次输入的新密码不一致");
		} else {
			// Only the user name and the new password are set before UpdatePasswd.
			Users user = new Users();
			user.setUserName(name);
			user.setPasswd(newPassword);
			user.UpdatePasswd();
			Show("密码已修改");
		}
	}

	private void Show(String message) {
		// The button has no listener, so it only closes the dialog.
		new AlertDialog.Builder(this).setTitle("提示").setMessage(message).setPositiveButton("确定", null).create().show();
	}
}
