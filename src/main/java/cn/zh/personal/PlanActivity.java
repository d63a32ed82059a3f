/*
 * Menu screen that sends the user to five plan and log screens. onCreate inflates the layout,
 * looks up the back button and five row layouts, and gives each one a click listener. Every row
 * starts its own activity with a slide-in-from-right transition, while the back button and the
 * system back key both finish with the reverse slide.
 */
package cn.zh.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.zh.BaseActivity;
import cn.zh.R;

public class PlanActivity extends BaseActivity {
	private RelativeLayout m_layoutMyPlan;
	private RelativeLayout m_layoutMyLog;
	private RelativeLayout m_layoutAddLog;
	private RelativeLayout m_layoutAddOutPlanLog;
	private RelativeLayout m_layoutNextPlanList;
	
	private Button m_btnBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they return null and the
		// listener setup fails.
		setContentView(R.layout.activity_plan);
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_layoutMyPlan = (RelativeLayout)findViewById(R.id.layout_plan);
		m_layoutMyLog = (RelativeLayout)findViewById(R.id.layout_log);
		m_layoutAddLog = (RelativeLayout)findViewById(R.id.layout_addlog);
		m_layoutAddOutPlanLog = (RelativeLayout)findViewById(R.id.layout_addoutlog);
		m_layoutNextPlanList = (RelativeLayout)findViewById(R.id.layout_nextplanlist);
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish so the closing screen slides out to the right instead
				// of using the default transition.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_layoutMyPlan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlanActivity.this,MyPlanActivity.class);
				startActivity(intent);
				// All five rows use this same right-to-left pair, so the forward animations mirror
				// the ones used when leaving.
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		m_layoutMyLog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlanActivity.this,MyLogActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		m_layoutAddLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlanActivity.this,AddLogActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		m_layoutAddOutPlanLog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlanActivity.this,AddOutPlanLogActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		m_layoutNextPlanList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlanActivity.this,NextPlanListActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
}
