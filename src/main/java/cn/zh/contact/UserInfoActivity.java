/*
 * Shows a profile screen for one IM user passed in the launching intent, filling the views from
 * that parcel at once and again when the server's base-info reply arrives. onCreate sends the
 * fetch request and registers the activity as a packet listener; OnC2SReceivedPacket routes
 * replies to OnFetchUserBaseInfo or OnAddTempFriend, and onDestroy unregisters. Click handlers add
 * a friend, open chat, clear chat history, copy the details, import them into the phone's contacts
 * or show a 2D code card. m_bClearAllData tells both back paths to return result code 100.
 */
package cn.zh.contact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.DBMgr;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsUserInfo;

import com.google.zxing.WriterException;

import java.io.File;

public class UserInfoActivity extends BaseActivity implements IPacketNotify
{
	private Button               m_btnBack;	   
	private TextView             m_textNickName;
	private TextView             m_textUserArea;
	private TextView             m_textRealName;
	private TextView             m_textTheme;
	private TextView             m_textGender;	
	private TextView             m_textLocation;
	private TextView             m_textAddress;
	private TextView             m_textMobile;
	private TextView             m_textTelephone;
	private TextView             m_textEmail;
	
	private UserHeaderView       m_userHeader;
	
	/**
	 * Tapping this layout asks for confirmation and then clears all chat history with the user.
	 */
	private LinearLayout         m_layoutChatLog;

	private Button               m_btnSaveToClipboard;
	private Button               m_btnImportToContact;
	
	
	private LinearLayout   	     m_layoutAuthInfo;
	
	private RelativeLayout       m_layoutUpdateFriendGroup;
	
	private LinearLayout 	     m_layoutFriendMore;
	
	private LinearLayout         m_layoutNoFriendMore;
	
	private LinearLayout         m_layoutImportUserInfo;
	
	private Button               m_btnAdd;
	
	private Button               m_btnChat;
	
	private ImageView            m_imageScan;
	
	private MyApplication        m_app;
	
	/**
	 * The user shown, read from the intent extra "cn.zhenghe.ImsUserInfo"; when it is null the
	 * profile handlers are not wired and the scan handler returns early.
	 */
	private ImsUserInfo          m_imsUserInfo=null;
	
	/**
	 * Set only after history is cleared; the back button and the back key then call setResult(100)
	 * before finishing.
	 */
	private boolean              m_bClearAllData=false;
	
	/**
	 * String extra "stranger"; only the exact value "stranger" hides the friend-only actions for a
	 * non-friend.
	 */
	private String               stranger;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_info);
		
		m_btnBack   = (Button)findViewById(R.id.button_back);
		m_textNickName = (TextView)findViewById(R.id.text_nickname);
		m_textUserArea = (TextView)findViewById(R.id.text_area);
		m_textRealName = (TextView)findViewById(R.id.text_realname);
		m_imageScan = (ImageView)findViewById(R.id.image_scan);
		m_textTheme = (TextView)findViewById(R.id.text_theme);
		m_textGender   = (TextView)findViewById(R.id.text_gender);
		m_textLocation = (TextView)findViewById(R.id.text_location);
		m_textAddress  = (TextView)findViewById(R.id.text_address);
		m_textMobile   = (TextView)findViewById(R.id.text_mobile);
		m_textTelephone = (TextView)findViewById(R.id.text_telephone);
		m_textEmail     = (TextView)findViewById(R.id.text_email);
		m_userHeader    = (UserHeaderView)findViewById(R.id.view_header);
		m_layoutChatLog = (LinearLayout)findViewById(R.id.layout_chatlog);
		m_btnSaveToClipboard = (Button)findViewById(R.id.btn_save);
		m_btnImportToContact = (Button)findViewById(R.id.btn_import);
		
		m_layoutAuthInfo = (LinearLayout)findViewById(R.id.layout_auth);
		m_layoutUpdateFriendGroup = (RelativeLayout)findViewById(R.id.layout_update_friend_group);
		m_layoutFriendMore = (LinearLayout)findViewById(R.id.layout_friend_more);
		m_layoutNoFriendMore = (LinearLayout)findViewById(R.id.layout_nofriend_more);
		m_layoutImportUserInfo = (LinearLayout)findViewById(R.id.btn_getuserinfo);
		m_btnAdd = (Button)findViewById(R.id.button_add);
		m_btnChat = (Button)findViewById(R.id.button_chat);
		

		m_app = (MyApplication) getApplication();
		// Registered before FetchUserBaseInfo is sent below so its reply reaches
		// OnC2SReceivedPacket; onDestroy removes the listener.
		m_app.AddPacketNotifyListener(this);

		m_imsUserInfo = getIntent()
				.getParcelableExtra("cn.zhenghe.ImsUserInfo");

		if (m_imsUserInfo != null) {
			// The reply arrives later as a FETCH_USER_BASEINFO packet and OnFetchUserBaseInfo
			// refills these same views; until then the parcel's values are shown.
			m_app.m_IMCImpl.FetchUserBaseInfo(m_imsUserInfo.m_ulUserID);
		
			m_textNickName.setText(m_imsUserInfo.m_szNickName + " ("
					+ m_imsUserInfo.m_szUserName + ")");
			SetTextArea();
			m_textRealName.setText(m_imsUserInfo.m_szRealName);
			m_textTheme.setText(m_imsUserInfo.m_szTheme);
			// A gender of 0 gives the first label, any other value the second.
			m_textGender.setText(m_imsUserInfo.m_usGender == 0 ? "男" : "女");
			// String.format prints a null part as "null", so a missing city shows as e.g. "P null
			// R".
			m_textLocation.setText(String.format("%s %s %s",
					m_imsUserInfo.m_szProvince, m_imsUserInfo.m_szCity,
					m_imsUserInfo.m_szRegion));
			m_textAddress.setText(m_imsUserInfo.m_szAddress);
			m_textMobile.setText(m_imsUserInfo.m_szMobile);
			m_textTelephone.setText(m_imsUserInfo.m_szTelephone);
			m_textEmail.setText(m_imsUserInfo.m_szEmail);

			m_userHeader.setHeader(m_imsUserInfo.m_ulUserHeader);

			// 加载头像图片
			if (m_imsUserInfo.m_ulHeaderPhoto > 0) {
				m_userHeader.setHeader(m_app, m_imsUserInfo, 1.5f);
			}
			
			Bundle bundle=getIntent().getExtras();  
			stranger=bundle.getString("stranger");
			
			//判断是否为好友
			if (m_app.m_IMCImpl.IsMyFriend(m_imsUserInfo.m_ulUserID)) {
				m_layoutUpdateFriendGroup.setVisibility(View.VISIBLE);
				
				m_layoutFriendMore.setVisibility(View.VISIBLE);
				
				m_layoutNoFriendMore.setVisibility(View.GONE);
			}else  {
				
				if (stranger!=null&&stranger.equals("stranger")) {
					
					m_layoutNoFriendMore.setVisibility(View.VISIBLE);
					
					m_layoutFriendMore.setVisibility(View.GONE);
					
				}else {
					m_layoutNoFriendMore.setVisibility(View.VISIBLE);
					
					m_layoutFriendMore.setVisibility(View.VISIBLE);
					
					m_layoutImportUserInfo.setVisibility(View.GONE);
				}
				
			}
			
			m_layoutUpdateFriendGroup.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(UserInfoActivity.this, UpdateFriendGroupActivity.class);
					// The target screen receives the user id under the key "userid".
					intent.putExtra("userid", m_imsUserInfo.m_ulUserID);
					UserInfoActivity.this.startActivity(intent);
					UserInfoActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			});

			m_layoutChatLog.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							UserInfoActivity.this);
					builder.setTitle("清空聊天记录");
					builder.setMessage("清空与该联系人的所有聊天记录？");

					builder.setPositiveButton("确认",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										android.content.DialogInterface arg0,
										int arg1) {
									//删除服务器端消息
									m_app.m_IMCImpl.DeleteAllHistoryWord(m_imsUserInfo.m_ulUserID);
									//删除本地消息记录
									DBMgr.ClearImsMsg(m_app.GetLocalUserID(),m_imsUserInfo.m_ulUserID);
									
									m_bClearAllData=true;
								}
							});
					builder.setNegativeButton("取消", null);
					builder.create();
					builder.show();
				}
			});

			// 保存至剪贴板
			m_btnSaveToClipboard.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Built from the text views rather than m_imsUserInfo, so it copies what is on
					// screen, including fields blanked by the privacy rule.
					String szInfo = String.format(
							"姓名:%s\n性别:%s\n所在地:%s\n联系地址:%s\n联系电话:%s\n手机:%s\n电子邮箱:%s",
							m_textRealName.getText().toString(), m_textGender
									.getText().toString(), m_textLocation
									.getText().toString(), m_textAddress
									.getText().toString(), m_textTelephone
									.getText().toString(), m_textMobile
									.getText().toString(), m_textEmail
									.getText().toString());

					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(szInfo);

					Toast toast = Toast.makeText(UserInfoActivity.this,
							"已复制至剪贴板", Toast.LENGTH_SHORT);
					toast.show();
				}
			});

			// 新增联系人
			m_btnImportToContact.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AddNewContact();
				}
			});
			
			m_btnAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The request is sent and the notice dialog shown without waiting for any
					// reply.
					m_app.m_IMCImpl.AddFriend(m_imsUserInfo.m_ulUserID);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							UserInfoActivity.this);
					builder.setMessage("已发送好友请求");
					builder.setPositiveButton("确认", null);
					builder.create();
					builder.show();
				}
			});

			m_btnChat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A cached user opens chat at once; otherwise AddTempFriend is sent and chat
					// opens from OnAddTempFriend when the ADD_TEMP_FRIEND reply arrives.
					ImsUserInfo imsUserInfo = m_app
					.GetUserInfo(m_imsUserInfo.m_ulUserID);

					if (imsUserInfo != null) {
						Intent intent = new Intent(UserInfoActivity.this,
								UserChatActivity.class);

						Bundle bundle = new Bundle();
						bundle.putParcelable("cn.zhenghe.ImsUserInfo",
								imsUserInfo);

						intent.putExtras(bundle);

						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					} else
						m_app.m_IMCImpl.AddTempFriend(
								m_imsUserInfo.m_ulUserID);

				}
			});
		}
		
		
		
		m_imageScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// The card layout is inflated fresh on each tap, so each tap builds a new dialog.
				LayoutInflater li = LayoutInflater.from(UserInfoActivity.this);  
			    View viewScan = li.inflate(R.layout.scan_dialog, null);
				
				ImageView image_scan = (ImageView) viewScan.findViewById(R.id.image_scan);
				UserHeaderView user_header = (UserHeaderView) viewScan.findViewById(R.id.view_header);
				TextView tv_nick_name = (TextView) viewScan.findViewById(R.id.text_username);
				TextView tv_user_name = (TextView) viewScan.findViewById(R.id.text_user_name);

				if (m_imsUserInfo != null) {
					user_header.setHeader(m_imsUserInfo.m_ulUserHeader);
					// 加载头像图片
					if (m_imsUserInfo.m_ulHeaderPhoto > 0) {
						user_header.setHeader(m_app, m_imsUserInfo, 1.5f);
					}
					tv_nick_name.setText(m_imsUserInfo.m_szNickName);
					tv_user_name.setText(m_imsUserInfo.m_szUserName);
				}
				
				// Without a user no file name can be built, so no card is shown.
				if (m_imsUserInfo == null) return;
				//创建目录对应的路径
				String fileName = String.format(CMTool.PIC_DIR
					+ "/%s/%s-%s.bmp", "user", m_imsUserInfo.m_ulUserID, "scan");
				File file = new File(fileName);
				// A saved image is reused so the code is generated only once per user.
				if (file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(fileName);
					image_scan.setImageBitmap(bitmap);
				} else {
					try {
						// The code encodes a link ending in the user id and is saved to the path
						// above, which later taps then read.
						Bitmap bitmap = CMTool.Create2DCode(UserInfoActivity.this
								, "http://app.example/?userid=" + m_imsUserInfo.m_ulUserID);
						//保存二维码图片
						CMTool.saveUserBitmap(bitmap, m_imsUserInfo.m_ulUserID);
						image_scan.setImageBitmap(bitmap);
					} catch (WriterException e) {
						// On a WriterException the image stays empty but the dialog is still
						// shown.
						e.printStackTrace();
					}
				}
				Dialog cardDLG = new AlertDialog.Builder(UserInfoActivity.this).create();
				cardDLG.show();
				// The content view is set after show() so the AlertDialog's own layout, built when
				// it is first shown, does not replace it.
				cardDLG.getWindow().setContentView(viewScan);
			}
		});

		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tells the caller that the chat history was cleared, through result code 100.
				if (m_bClearAllData) {
					setResult(100);
				}
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}

	/**
	 * Writes "gender|place|real name" to m_textUserArea, leaving out empty parts; place is
	 * "province,city" or whichever one is non-empty. Example: gender 1, province "P", city "",
	 * real name "R" gives second label + "|P|R". When place and real name are both empty the view
	 * keeps its previous text.
	 */
	private void SetTextArea() {
		String strSex;
		String strAddress;
		String strRealNamme;
		String strArea;
		
		if( m_imsUserInfo.m_usGender==0 )
		 strSex="男";
		else
		 strSex="女";
		
		strAddress="";
		
		if( m_imsUserInfo.m_szProvince!=null &&
		 !m_imsUserInfo.m_szProvince.equals("") )
		{
			if( m_imsUserInfo.m_szCity!=null &&
				!m_imsUserInfo.m_szCity.equals("") )
			 strAddress = String.format("%s,%s", m_imsUserInfo.m_szProvince,
			 			m_imsUserInfo.m_szCity );
			else
			 strAddress = m_imsUserInfo.m_szProvince;
		}
		else if( m_imsUserInfo.m_szCity!=null &&
			!m_imsUserInfo.m_szCity.equals("") )
		{
			strAddress = m_imsUserInfo.m_szCity;
		}
		
		if( m_imsUserInfo.m_szRealName==null )
		 strRealNamme="";
		else
		 strRealNamme=m_imsUserInfo.m_szRealName;
		
		// Gender is always present, so only the other two parts choose the format.
		if( !strAddress.equals("") && !strRealNamme.equals("") )
		{
			strArea = String.format("%s|%s|%s", strSex,strAddress,strRealNamme );
			m_textUserArea.setText(strArea);
		}
		else if( !strAddress.equals("") )
		{
			strArea = String.format("%s|%s", strSex,strAddress );
			m_textUserArea.setText(strArea);
		}
		else if( !strRealNamme.equals("") )
		{
			strArea = String.format("%s|%s", strSex,strRealNamme );
			m_textUserArea.setText(strArea);
		}		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Undoes the registration made in onCreate so no more packets reach a destroyed screen.
		m_app.RemovePacketNotifyListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;

		// Same behavior as the back button; returning true consumes the key so the default back
		// handling does not run as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			 if( m_bClearAllData )
			 {
			 	setResult(100);
			 }			 
			 finish();
			 overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			 bResult = true;
		}
		else bResult = super.onKeyDown(keyCode, event);

		return bResult;
	}
	

	
	//网络数据包响应
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Only the XNS_IM namespace is handled; any other command is ignored.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();

		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("FETCH_USER_BASEINFO"))
				OnFetchUserBaseInfo(InCmdPacket);
			else if (szCmd.equals("ADD_TEMP_FRIEND"))
				 OnAddTempFriend(InCmdPacket);
		}
	}

	private void OnFetchUserBaseInfo(CmdPacket inCmdPacket) {
		// Replies for other users, or any reply when no user is shown, are dropped.
		if (m_imsUserInfo == null
				|| m_imsUserInfo.m_ulUserID != inCmdPacket.GetFromUID())
			return;

		// Fills m_imsUserInfo in place from the packet, so later handlers and AddNewContact see
		// the fresh values.
		m_app.m_IMCImpl.PopCmdPacketToUserInfo(inCmdPacket, m_imsUserInfo);
		
		//非好友隐私权处理
		if( !m_app.m_IMCImpl.IsMyFriend(m_imsUserInfo.m_ulUserID) )
		{
			 // 认证客服对已认证的本地用户保留联系方式
			 if( m_imsUserInfo.m_usRole==3 &&
			 	 m_app.m_IMCImpl.GetLocalUserInfo().m_usAuth==1 )
			 {
			 	
			 }
			 else
			 {
				 m_imsUserInfo.m_szMobile="";
				 m_imsUserInfo.m_szTelephone="";
				 m_imsUserInfo.m_szEmail="";			 	
			 }
		}
		
		// Repeats the view fill from onCreate with the refreshed data.
		m_textNickName.setText(m_imsUserInfo.m_szNickName + " ("
				+ m_imsUserInfo.m_szUserName + ")");
		SetTextArea();
		m_textRealName.setText(m_imsUserInfo.m_szRealName);
		m_textTheme.setText(m_imsUserInfo.m_szTheme);
		m_textGender.setText(m_imsUserInfo.m_usGender == 0 ? "男" : "女");
		m_textLocation.setText(String.format("%s %s %s",
				m_imsUserInfo.m_szProvince, m_imsUserInfo.m_szCity,
				m_imsUserInfo.m_szRegion));
		m_textAddress.setText(m_imsUserInfo.m_szAddress);
		m_textMobile.setText(m_imsUserInfo.m_szMobile);
		m_textTelephone.setText(m_imsUserInfo.m_szTelephone);
		m_textEmail.setText(m_imsUserInfo.m_szEmail);

		m_userHeader.setHeader(m_imsUserInfo.m_ulUserHeader);

		// 加载头像图片
		if (m_imsUserInfo.m_ulHeaderPhoto > 0) {
			m_userHeader.setHeader(m_app, m_imsUserInfo, 1.5f);
		}
		
		//认证企业、客服和专家信息显示
		if (m_imsUserInfo.m_usRole==2 ||
			m_imsUserInfo.m_usRole==3 ||
			m_imsUserInfo.m_usRole==4 ) {
			m_layoutAuthInfo.setVisibility(View.VISIBLE);
			m_layoutAuthInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if (m_imsUserInfo.m_usRole==2) {
						Intent intent = new Intent(UserInfoActivity.this, CorporationViewActivity.class);
						intent.putExtra("userid", m_imsUserInfo.m_ulUserID);
						UserInfoActivity.this.startActivity(intent);
						UserInfoActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}else if (m_imsUserInfo.m_usRole==3) {
						Intent intent = new Intent(UserInfoActivity.this, ServicerViewActivity.class);
						intent.putExtra("userid", m_imsUserInfo.m_ulUserID);
						UserInfoActivity.this.startActivity(intent);
						UserInfoActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}else if (m_imsUserInfo.m_usRole==4) {
						Intent intent = new Intent(UserInfoActivity.this, ExpertViewActivity.class);
						intent.putExtra("userid", m_imsUserInfo.m_ulUserID);
						UserInfoActivity.this.startActivity(intent);
						UserInfoActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
			
		}
	}

	private void OnAddTempFriend(CmdPacket InCmdPacket) {
		// Opens chat for whatever friendid the packet carries, and does nothing when GetUserInfo
		// has no entry for it.
		long ulFriendID = InCmdPacket.GetAttribUL("friendid");

		ImsUserInfo imsUserInfo = m_app
				.GetUserInfo(ulFriendID);

		if (imsUserInfo != null) {
			Intent intent = new Intent(this, UserChatActivity.class);

			Bundle bundle = new Bundle();
			bundle.putParcelable("cn.zhenghe.ImsUserInfo", imsUserInfo);

			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}		
	}
	
	//add contact
	private void AddNewContact()
	{
		try
		{
			String szName;
			ContentValues userValues = new ContentValues();
	        ContentResolver resolver = this.getContentResolver();
	        // An empty raw contact is inserted first; its id links every Data row added below.
	        Uri rawContactUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, userValues);
	        long rawContactId = ContentUris.parseId(rawContactUri);
	        
	        //name
		        if( m_imsUserInfo.m_szRealName!=null && !m_imsUserInfo.m_szRealName.equals("") )
		         szName=m_imsUserInfo.m_szRealName;
		        else if( m_imsUserInfo.m_szNickName!=null && !m_imsUserInfo.m_szNickName.equals("") )
		         szName=m_imsUserInfo.m_szNickName;
		        else
		         szName="";
				if( !szName.equals("") )
				{
					// Cleared before each row so columns from the previous row do not carry over.
					userValues.clear();
					
	        		userValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
	        		userValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
	        		userValues.put(StructuredName.GIVEN_NAME, szName);
	        		resolver.insert(ContactsContract.Data.CONTENT_URI, userValues);
				}
				
				//mobile number
				if( m_imsUserInfo.m_szMobile!=null && !m_imsUserInfo.m_szMobile.equals("") )
				{
					userValues.clear();
					
	        		userValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
	        		userValues.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
	        		userValues.put(Phone.NUMBER, m_imsUserInfo.m_szMobile);
	        		// The mobile number is stored as a mobile phone and the fixed number below as
	        		// a work phone.
	        		userValues.put(Phone.TYPE, Phone.TYPE_MOBILE);
	        		resolver.insert(ContactsContract.Data.CONTENT_URI, userValues);
				}
				
				//fixed number
				if( m_imsUserInfo.m_szTelephone!=null && !m_imsUserInfo.m_szTelephone.equals("") )
				{
					userValues.clear();
					
	        		userValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
	        		userValues.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
	        		userValues.put(Phone.NUMBER, m_imsUserInfo.m_szTelephone);
	        		userValues.put(Phone.TYPE, Phone.TYPE_WORK);
	        		resolver.insert(ContactsContract.Data.CONTENT_URI, userValues);
				}
				
				//email
				if( m_imsUserInfo.m_szEmail!=null && !m_imsUserInfo.m_szEmail.equals("") )
				{
					userValues.clear();
					
	        		userValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
	        		userValues.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
	        		userValues.put(Email.DATA, m_imsUserInfo.m_szEmail);
	        		userValues.put(Email.TYPE,Email.TYPE_WORK);
	        		resolver.insert(ContactsContract.Data.CONTENT_URI, userValues);
				}					
				
				//address
				if( m_imsUserInfo.m_szAddress!=null && !m_imsUserInfo.m_szAddress.equals("") )
				{
					userValues.clear();
					
	        		userValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
	        		userValues.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
	        		userValues.put(StructuredPostal.FORMATTED_ADDRESS, m_imsUserInfo.m_szAddress);
	        		userValues.put(StructuredPostal.TYPE,StructuredPostal.TYPE_WORK);
	        		resolver.insert(ContactsContract.Data.CONTENT_URI, userValues);
				}
				
        	// Reached only when no insert threw; any exception skips the toast and is printed, and
        	// the raw contact already inserted is left in place.
        	Toast toast = Toast.makeText(this, "联系人已导入成功到您的手机通讯录", Toast.LENGTH_SHORT);
        	toast.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
