/*
 * Shows the contacts tab. It switches between a login prompt and a friend list, depending on the
 * application's login state. onResume picks the state, registers this activity for packet
 * notifications and, through SetContact, installs the list and header listeners. Long presses open
 * confirmation dialogs that call the application's IM and group managers to delete groups, friends
 * or recent entries, while taps open chat, notification or directory screens. Incoming packets
 * reach OnC2SReceivedPacket, which routes them by namespace and command to handlers that refresh
 * the adapter and, for group traffic, the unread group badge.
 */
package cn.zh.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsGroupInfo;
import cn.zh.data.ImsGroupItem;
import cn.zh.data.ImsMessageItem;
import cn.zh.data.ImsUserInfo;
import cn.zh.data.ImsUserItem;
import cn.zh.main.Login;
import cn.zh.main.SysNotifyActivity;

import java.util.List;

public class ContactActivity extends BaseActivity implements IPacketNotify {

	/**
	 * View references are resolved once in onCreate. The unlogged and contact layouts are shown
	 * alternately by onResume.
	 */
	private Button m_buttonLogin;
	private LinearLayout m_layoutUnLogin;
	private LinearLayout m_layoutConatct;
	private LinearLayout m_linearSearch;
	private TextView m_textHeaderTitle;
	private TextView m_textAdd;
	/**
	 * Inflated contact_header added to the list as a header, so flat list position 0 is this view
	 * rather than the first group.
	 */
	private View m_headerView;
	private RelativeLayout m_layoutGroup;
	private RelativeLayout m_layoutDepart;
	private RelativeLayout m_layoutService;
	private RelativeLayout m_layoutExpert;
	/**
	 * Badge inside the header that shows the group manager's message count;
	 * NotifyGroupMessageCount hides it when the count is not positive.
	 */
	private TextView m_textGroupCount;
	
	/**
	 * Shared application object supplying login state, local user id, listener registration and
	 * the m_IMCImpl and m_GroupMgrImpl managers used by every dialog and tap handler.
	 */
	private MyApplication m_application;
	private ExpandableListView m_listFriend;
	/**
	 * Judging by the casts below, group 0 yields ImsMessageItem children (recent entries) and
	 * every other group yields ImsUserInfo children.
	 */
	private MyFriendAdapter m_adapterFriend;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);

		m_buttonLogin = (Button) findViewById(R.id.btn_login);
		m_layoutUnLogin = (LinearLayout) findViewById(R.id.layout_unlogin);
		m_layoutConatct = (LinearLayout) findViewById(R.id.layout_contact);
		m_linearSearch = (LinearLayout)findViewById(R.id.linear_search);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_textAdd = (TextView)findViewById(R.id.text_right);
		
		// Inflated with no parent; it is attached only through addHeaderView below.
		m_headerView = this.getLayoutInflater().inflate(R.layout.contact_header, null);
		m_layoutGroup = (RelativeLayout)m_headerView.findViewById(R.id.layout_group);
		m_layoutDepart = (RelativeLayout)m_headerView.findViewById(R.id.layout_depart);
		m_layoutService = (RelativeLayout)m_headerView.findViewById(R.id.layout_service);
		m_layoutExpert = (RelativeLayout)m_headerView.findViewById(R.id.layout_expert);
		m_textGroupCount = (TextView)m_headerView.findViewById(R.id.text_group_count);
		m_listFriend = (ExpandableListView) findViewById(R.id.list_friend);
		// The header is added before setAdapter, which older Android versions require for list
		// header views.
		m_listFriend.addHeaderView(m_headerView);
		m_textHeaderTitle.setText("联系人");
		
		// The cast only succeeds if the manifest declares MyApplication as the application class.
		m_application = (MyApplication) getApplication();
		m_adapterFriend = new MyFriendAdapter(m_application, this);
		m_listFriend.setAdapter(m_adapterFriend);

		m_buttonLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ContactActivity.this, Login.class);
				intent.putExtra("mark", "login");
				startActivity(intent);
				// getParent() is used for the slide animation, so this activity relies on being
				// hosted inside a parent activity; every navigation handler below does the same.
				getParent().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});

	}

	/**
	 * Runs on every return to the tab, so a login made in the Login screen takes effect here
	 * without recreating the activity.
	 */
	protected void onResume() {
		super.onResume();
		if (m_application.IsLogin()) {
			m_application.AddPacketNotifyListener(this);
			m_layoutConatct.setVisibility(View.VISIBLE);
			m_layoutUnLogin.setVisibility(View.GONE);
			m_textAdd.setVisibility(View.VISIBLE);
			m_textAdd.setText("添加");
			// Setting listeners again on each resume replaces the previous ones rather than adding
			// more, because each setter holds a single listener.
			SetContact();
			if(m_adapterFriend != null){
				NotifyGroupMessageCount();
				m_adapterFriend.notifyDataSetChanged();
			}
		} else {
			m_layoutUnLogin.setVisibility(View.VISIBLE);
			m_layoutConatct.setVisibility(View.GONE);
			m_textAdd.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the list's default indicator and divider, then installs the long-press, child-tap and
	 * header/title click handlers.
	 */
	private void SetContact() {

		m_listFriend.setGroupIndicator(null);
		m_listFriend.setDivider(null);
		m_listFriend
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View arg1, int position, long id) {
						// Position 0 is the header view, so the press is consumed with no dialog.
						if (position == 0) {
							return true;
						}
						// The type test reads the id's top bit; the flat position is then
						// converted with getExpandableListPosition, which accounts for the header,
						// to get real group and child indices.
						if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) // 判断是否是组
						{
							ExpandableListView listView = (ExpandableListView) parent;
							long longpos = listView
									.getExpandableListPosition(position);
							final int groupPosition = ExpandableListView
									.getPackedPositionGroup(longpos);
							// 隐藏系统分组与最近联系人分组
							if (groupPosition > 2) {
								// Only groups from index 3 on get the delete/rename menu; for
								// example index 2 falls through to the final return and shows
								// nothing.
								AlertDialog.Builder builder = new AlertDialog.Builder(ContactActivity.this);
								builder.setTitle("选择操作");
								builder.setCancelable(true);
								builder.setPositiveButton("删除分组",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface arg0,int arg1) {
												// Looked up again when the button is tapped, using
												// the index captured at long-press time.
												ImsGroupItem imsGroupItem = (ImsGroupItem) m_adapterFriend.getGroup(groupPosition);
												List<ImsUserItem> imsUserItems = m_application.m_IMCImpl.GetUserItemList(imsGroupItem.m_ulGroupID);
												String szHintString = "删除分组成功";
												if(imsGroupItem != null){
													// Each member is moved to group 0 before the group
													// itself is deleted on the next step, so no contact
													// is left pointing at a removed group. The longer
													// hint is used only when at least one member was
													// moved.
													for (ImsUserItem imsUserItem : imsUserItems) {
														m_application.m_IMCImpl.UpdateFriendGroup(imsUserItem.m_ImsUserInfo.m_ulUserID, 0);
														szHintString = "删除分组成功,组内联系人已移动到“我的好友”";
													}
												}
												m_application.m_IMCImpl.DeleteUserGroup(imsGroupItem.m_ulGroupID);
												Toast.makeText(ContactActivity.this, szHintString, 0).show();
											}
										});
								builder.setNegativeButton("修改组名",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface arg0,int arg1) {
												ImsGroupItem imsGroupItem = (ImsGroupItem) m_adapterFriend.getGroup(groupPosition);
												// Reuses the group-creation screen for renaming by
												// passing the existing id and name as extras.
												Intent intent = new Intent(ContactActivity.this,UserGroupCreateActivity.class);
												intent.putExtra("groupid", imsGroupItem.m_ulGroupID);
												intent.putExtra("groupname",imsGroupItem.m_szGroupName);
												startActivity(intent);
												getParent().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
											}
										});
								builder.create();
								builder.show();
							}
						}
						if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) // 判断是否是子项
						{
							ExpandableListView listView = (ExpandableListView) parent;
							long longpos = listView
									.getExpandableListPosition(position);
							final int groupPosition = ExpandableListView
									.getPackedPositionGroup(longpos);
							final int childPosition = ExpandableListView
									.getPackedPositionChild(longpos);

							AlertDialog.Builder builder = new AlertDialog.Builder(ContactActivity.this);
							// Group 0 is the recent list, whose entries carry a type string; only
							// "group" and "user" entries get a removal dialog.
							if (groupPosition == 0) {
								ImsMessageItem imsMessageItem = (ImsMessageItem) m_adapterFriend.getChild(groupPosition, childPosition);
								if (imsMessageItem == null)
									return true;
								if(imsMessageItem.m_szType.equals("group")){
									// Copied to a final local so the confirm callback can use it
									// after this method returns.
									final long ulGroupID = imsMessageItem.m_imsGroupMessageItem.m_ulGroupID;
									ImsGroupInfo imsGroupInfo = m_application.m_GroupMgrImpl.GetGroupInfo(ulGroupID);
									if(imsGroupInfo == null)
										return true;
									// Without group info there is nothing to name in the prompt,
									// so the press is swallowed instead.
									builder.setMessage("确定从最近联系人列表中删除群("+ imsGroupInfo.m_szGroupName + ")?");
								    builder.setTitle("提示");
								    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
								    	@Override
										public void onClick(DialogInterface dialog,int which) {
								    		m_application.m_GroupMgrImpl.DeleteRecentGroup(ulGroupID);
								        }
								    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								    	@Override
								        public void onClick(DialogInterface dialog,int which) {
								        	dialog.dismiss();
								        }
								    });
								}else if(imsMessageItem.m_szType.equals("user")){
									// The peer is whichever side of the last message is not the
									// local user. For example, with local id 100, a message from
									// 100 to 200 gives 200, and one from 300 to 100 gives 300.
									final ImsUserInfo imsUserInfo = m_application.m_IMCImpl.GetUserInfo(imsMessageItem.m_imsMessage.m_ulFromUserID == m_application.GetLocalUserID() ? imsMessageItem.m_imsMessage.m_ulToUserID : imsMessageItem.m_imsMessage.m_ulFromUserID);
									if(imsUserInfo == null)
										return true;
									builder.setMessage("确定从最近联系人列表中删除好友("+ imsUserInfo.m_szNickName + ")?");
								    builder.setTitle("提示");
								    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
								    	@Override
										public void onClick(DialogInterface dialog,int which) {
								    		// Removes the user only from the recent list, unlike
								    		// DeleteFriend in the branch for other groups.
								    		m_application.m_IMCImpl.DeleteRecentFriend(imsUserInfo.m_ulUserID);
								        }
								    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								    	@Override
								        public void onClick(DialogInterface dialog,int which) {
								        	dialog.dismiss();
								        }
								    });
								}else{
									// Other recent types, such as "sys", return before the dialog
									// is built, so nothing is shown.
									return true;
								}
							}else{
								// Outside group 0 the child is the friend record itself, and
								// confirming deletes the friendship rather than a recent entry.
								final ImsUserInfo imsUserInfo = (ImsUserInfo) m_adapterFriend.getChild(groupPosition, childPosition);
								if(imsUserInfo == null)
									return true;
								builder.setMessage("确定删除该好友("+ imsUserInfo.m_szNickName + ")?");
							    builder.setTitle("提示");
							    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							    	@Override
									public void onClick(DialogInterface dialog,int which) {
							    		m_application.m_IMCImpl.DeleteFriend(imsUserInfo.m_ulUserID);
							        }
							    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							    	@Override
							        public void onClick(DialogInterface dialog,int which) {
							        	dialog.dismiss();
							        }
							    });
							}
							// Only the two buttons can close the dialog; back and outside taps are
							// ignored.
							builder.setCancelable(false);
							builder.create().show();
						}
						// Returning true marks the long press handled, so the list does not also
						// deliver a click for the same touch.
						return true;
					}
				});

		// arg2 and arg3 are the group and child indices already adjusted for the header; arg4 is
		// unused.
		m_listFriend.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView arg0, View arg1,
					int arg2, int arg3, long arg4) {
				if (arg2 == 0) {
					ImsMessageItem imsMessageItem = (ImsMessageItem) m_adapterFriend.getChild(arg2,arg3);
					if (imsMessageItem == null)
						return true;
					// Group entries open the group chat only if the group manager still knows the
					// group id.
					if (imsMessageItem.m_szType.equals("group")) {
						ImsGroupInfo imsGroupInfo = m_application.m_GroupMgrImpl.GetGroupInfo(imsMessageItem.m_imsGroupMessageItem.m_ulGroupID);
						if (imsGroupInfo == null)
							return true;
						Intent intent = new Intent(ContactActivity.this,GroupChatActivity.class);
						intent.putExtra("groupid",imsMessageItem.m_imsGroupMessageItem.m_ulGroupID);
						startActivity(intent);
						getParent().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
					} else if (imsMessageItem.m_szType.equals("sys")) {
						startActivity(new Intent(ContactActivity.this,SysNotifyActivity.class));
						getParent().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
					} else if (imsMessageItem.m_szType.equals("user")) {
						// Same peer selection as in the long-press handler: the side of the last
						// message that is not the local user.
						ImsUserInfo imsUserInfo = m_application.m_IMCImpl.GetUserInfo(imsMessageItem.m_imsMessage.m_ulFromUserID == m_application.GetLocalUserID() ? imsMessageItem.m_imsMessage.m_ulToUserID: imsMessageItem.m_imsMessage.m_ulFromUserID);
						if (imsUserInfo == null)
							return true;
						Intent intent = new Intent(ContactActivity.this,UserChatActivity.class);
						Bundle bundle = new Bundle();
						// UserChatActivity must read the user under this same key string.
						bundle.putParcelable("cn.zhenghe.ImsUserInfo",imsUserInfo);
						intent.putExtras(bundle);
						startActivity(intent);
						getParent().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
					}
				} else {
					// Any child outside group 0 is a friend, and tapping it opens a one-to-one
					// chat.
					ImsUserInfo imsUserInfo = (ImsUserInfo) m_adapterFriend.getChild(arg2, arg3);
					if (imsUserInfo == null)
						return true;
					Intent intent = new Intent(ContactActivity.this,UserChatActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("cn.zhenghe.ImsUserInfo", imsUserInfo);
					intent.putExtras(bundle);
					startActivity(intent);
					getParent().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
				}
				// The tap is always reported as handled, so group-0 entries of unknown type are
				// consumed silently.
				return true;
			}
		});
		
		// Header rows and the title-bar views each open a directory or search screen, with the
		// same slide animation as the list taps.
		m_layoutGroup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ContactActivity.this,ContactGroupActivity.class));
				getParent().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
		
		m_layoutDepart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ContactActivity.this,ContactDepartActivity.class));
				getParent().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
		
		// The "添加" text view in the title bar doubles as the add-contact button; onResume shows it
		// only while logged in.
		m_textAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ContactActivity.this,AddContactActivity.class));
				getParent().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
		
		m_linearSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ContactActivity.this,SearchFriendActivity.class));
				getParent().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
		
		m_layoutService.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ContactActivity.this,ServiceListActivity.class));
				getParent().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
		
		m_layoutExpert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ContactActivity.this,ExpertListActivity.class));
				getParent().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
	}
	
	/**
	 * Mirrors the group manager's unread count into the header badge, capping the text at two
	 * digits. For example, 150 shows "99", 5 shows "5", and 0 hides the badge.
	 */
	private void NotifyGroupMessageCount(){
		int nCount = m_application.m_GroupMgrImpl.GetMessageCount();
		if(nCount > 0){
			if(nCount > 99){
				m_textGroupCount.setText("99");
			}else{
				m_textGroupCount.setText(String.valueOf(nCount));
			}
			m_textGroupCount.setVisibility(View.VISIBLE);
		}else{
			m_textGroupCount.setVisibility(View.GONE);
		}
	}

	/**
	 * Called for packets delivered while registered by onResume; commands not listed here are
	 * ignored. DELETE_GROUP is routed differently by namespace: under XNS_IM it refreshes the
	 * list, and under XNS_GROUP it also refreshes the badge.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("SET_USERINFO")) {
				OnSetUserInfo(InCmdPacket);
			}else if(szCmd.equals("UPDATE_USER_STATUS")) {
				OnUpdateUserStatus(InCmdPacket);
			}else if(szCmd.equals("USER_ITEM")) {
				OnUserItem(InCmdPacket);
			}else if(szCmd.equals("SET_THEME")) {
				OnSetTheme(InCmdPacket);
			}else if(szCmd.equals("MESSAGE") || szCmd.equals("FETCH_LEAVEWORD")) {
				OnMessage(InCmdPacket);
			}else if(szCmd.equals("GROUP_ITEM")) {
				OnGroupItem(InCmdPacket);
			}else if(szCmd.equals("DELETE_GROUP")) {
				OnDeleteUserGroup(InCmdPacket);
			}else if(szCmd.equals("UPDATE_FRIEND_GROUP")) {
				OnUpdateFriendGroup(InCmdPacket);
			}else if(szCmd.equals("DELETE_FRIEND")) {
				OnDeleteFriend(InCmdPacket);
			}else if(szCmd.equals("DELETE_RECENT_FRIEND")) {
				// Recent-friend removal shares the friend-deletion handler, since both only
				// refresh the list.
				OnDeleteFriend(InCmdPacket);
			}else if(szCmd.equals("FETCH_BULLETIN")) {
				// Bulletin fetches reuse the plain refresh handler.
				OnSetUserInfo(InCmdPacket);
			}
		}else if(szXNS.equals("XNS_GROUP")){
			if(szCmd.equals("GROUP_MSG") || szCmd.equals("GET_LEAVE_WORD")){
				OnGroupMessage(InCmdPacket);
			}else if(szCmd.equals("BULLETIN_ITEM") || szCmd.equals("GROUP_MEMBER_ITEM")){
				OnSetUserInfo(InCmdPacket);
			}else if(szCmd.equals("DELETE_RECENT_GROUP")){
				// Recent-group removal under XNS_GROUP reuses the plain refresh used for recent
				// friends.
				OnDeleteRecentFriend(InCmdPacket);
			}else if(szCmd.equals("DELETE_GROUP")){
				OnDeleteGroup(InCmdPacket);
			}else if(szCmd.equals("DELETE_GROUP_MEMBER")){
				OnDeleteGroupMember(InCmdPacket);
			}else if(szCmd.equals("EXIT_GROUP")){
				OnExitGroup(InCmdPacket);
			}
		}
		
	}
	
	/**
	 * The packet itself is not read; like the handlers below, the refresh relies on the adapter's
	 * data already reflecting the change.
	 */
	private void OnSetUserInfo(CmdPacket InCmdPacket){
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnUpdateUserStatus(CmdPacket InCmdPacket){
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnUserItem(CmdPacket InCmdPacket){
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnSetTheme(CmdPacket InCmdPacket){
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnMessage(CmdPacket InCmdPacket){
		m_adapterFriend.notifyDataSetChanged();
	}
	
	/**
	 * Handlers that can change group message counts update the badge before refreshing the list.
	 */
	private void OnGroupItem(CmdPacket InCmdPacket){
		NotifyGroupMessageCount();
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnDeleteUserGroup(CmdPacket InCmdPacket){
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnUpdateFriendGroup(CmdPacket InCmdPacket){
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnDeleteFriend(CmdPacket InCmdPacket){
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnDeleteRecentFriend(CmdPacket InCmdPacket){
		m_adapterFriend.notifyDataSetChanged();
	}
	
	/**
	 * Removing a whole group can drop its unread messages, so the badge is recalculated.
	 */
	private void OnDeleteGroup(CmdPacket InCmdPacket){
		NotifyGroupMessageCount();
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnDeleteGroupMember(CmdPacket InCmdPacket){
		NotifyGroupMessageCount();
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnExitGroup(CmdPacket InCmdPacket){
		NotifyGroupMessageCount();
		m_adapterFriend.notifyDataSetChanged();
	}
	
	/**
	 * New or fetched group messages are the main source of badge changes, so the count is reread
	 * before the list refresh.
	 */
	private void OnGroupMessage(CmdPacket InCmdPacket){
		NotifyGroupMessageCount();
		m_adapterFriend.notifyDataSetChanged();
	}

}
