/*
 * Shows the signed-in user's bookmarks as a paged list under a horizontal breadcrumb of folders,
 * where index 0 is a "root" crumb that opens a folder chooser and index 1 is the current folder.
 * Choosing a folder in the popup stores it in mSelectedFolder, swaps crumb 1 and calls loadList,
 * which empties the list. The endless adapter then calls onLoadMoreRequested, and each page is
 * fetched with the current item count as offset. Row and crumb popup menus start edits, deletes
 * and dialogs, and their async Retrofit callbacks update the adapters and report to the host
 * through mCallbackRef.
 */
package com.torvodor.android.reader.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.torvodor.android.lib.activity.BaseFragment;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.widget.RecyclerItemClickListener;
import com.torvodor.android.lib.widget.SimpleDividerItemDecoration;
import com.torvodor.android.lib.widget.endless.EndlessRecyclerViewAdapter;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.adapter.FolderPathAdapter;
import com.torvodor.android.reader.adapter.MyBookmarkListAdapter;
import com.torvodor.android.reader.endpoint.BookmarkSvc;
import com.torvodor.android.reader.endpoint.BookmarkSvcApi;
import com.torvodor.android.reader.endpoint.FolderSvc;
import com.torvodor.android.reader.endpoint.FolderSvcApi;
import com.torvodor.android.reader.endpoint.SiteSvc;
import com.torvodor.android.reader.endpoint.SiteSvcApi;
import com.torvodor.android.reader.model.Bookmark;
import com.torvodor.android.reader.model.Folder;
import com.torvodor.android.reader.model.Site;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the folder popup's listener (item selected, window closed) and as the endless
 * adapter's load-more listener, so both send their events back into this fragment.
 */
public class MyBookmarkFragment extends BaseFragment implements FolderListPopupWindow.PopupWindowListener,
		EndlessRecyclerViewAdapter.RequestToLoadMoreListener {
	private static final String TAG = MyBookmarkFragment.class.getSimpleName();

	/**
	 * Page size sent as the limit of each bookmark request; a reply shorter than this ends
	 * appending, e.g. 20 rows keeps the loading row and 13 rows removes it.
	 */
	private static final int PAGE_LIMIT = 20;

	public static final String SCREEN_NAME = "MyBookmark";

	/**
	 * Held weakly and filled by setCallbackContainer; openBookmark and deleteBookmark dereference
	 * get() with no null check, so a live host must be set before those callbacks run.
	 */
	private WeakReference<MyBookmarkCallbacks> mCallbackRef;

	private FolderListPopupWindow mPopupWindowFolders;

	/**
	 * Set true only after the popup is shown, and cleared by onFolderPopupWindowClosed or
	 * isShowingPopupWindow; it makes a tap on the root crumb either open or dismiss the popup.
	 */
	private boolean mIsShowingPopupWindowFolders = false;

    /**
     * Index into the popup's list (0 is the "all" entry, 1 is "no_folder_list", then server
     * folders), passed back to selectItem on the next open; deleteFolder sets it to -1, which
     * makes loadListOnAdd do nothing.
     */
    private int mSelectedFolderPosition = 0;
    /**
     * Filter for paging: null means no folder id and the "default" search option; a
     * "no_folder_list" entry switches the option to "no_fold".
     */
    private Folder mSelectedFolder = null;

	private RecyclerView mRecyclerViewBookmarkList;
	/**
	 * Wraps mAdapterBookmarkList and is the adapter the RecyclerView actually holds; it owns the
	 * trailing loading row and calls onLoadMoreRequested.
	 */
	private EndlessRecyclerViewAdapter mEndlessAdapterBookmarkList;
	private MyBookmarkListAdapter mAdapterBookmarkList;
	private RecyclerView.LayoutManager mLayoutManagerBookmarkList;

	private RecyclerView mRecyclerViewFolderPaths;
	/**
	 * Breadcrumb model; the code here assumes index 0 is the root crumb and replaces index 1 when
	 * the folder changes or is deleted.
	 */
	private FolderPathAdapter mAdapterFolderPaths;
	private RecyclerView.LayoutManager mLayoutManagerFolderPaths;

	private ProgressBar mProgressBar;
	/**
	 * Hidden by every folder-list callback, on success and on failure alike.
	 */
	private ProgressBar mProgressBarFolder;

	/**
	 * Implemented by the host passed to setCallbackContainer; it receives the tapped bookmark, its
	 * site (null when none is fetched) and its list position, and hears about removed rows.
	 */
	public interface MyBookmarkCallbacks {
		void onMyBookmarkItemClick(Bookmark bookmark, Site site, int position);
		void onMyBookmarkItemRemove(Bookmark bookmark, int position);
	}

	/**
	 * Casting here makes a host that does not implement MyBookmarkCallbacks fail at once, with a
	 * clearer message. If the view already exists, the row click listener is set again on the
	 * existing adapter.
	 */
	public void setCallbackContainer(Object container) {
		try {
			mCallbackRef = new WeakReference<MyBookmarkCallbacks>((MyBookmarkCallbacks ) container);

			if (mAdapterBookmarkList != null && mBookmarkItemClickListener != null) {
				mAdapterBookmarkList.setOnItemClickListener(mBookmarkItemClickListener);
			}

		} catch (ClassCastException cce) {
			throw new ClassCastException(container.toString()
					+ " must implement MyBookmarkCallbacks");
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.d(TAG, "*** onAttach()");

		Bundle args = getArguments();

	}

	public MyBookmarkFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View view = inflater.inflate(R.layout.fragment_my_bookmark_list, container, false);

		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// The two progress bars and the shadow are raised so they draw above the lists that share
		// their parent layout.
		mProgressBar.bringToFront();

		mProgressBarFolder = (ProgressBar) view.findViewById(R.id.progressBarFolder);
		mProgressBarFolder.bringToFront();

		View shadowBox = view.findViewById(R.id.shadowBox);
		shadowBox.bringToFront();

		mRecyclerViewBookmarkList = (RecyclerView) view.findViewById(R.id.recyclerViewBookmarkList);
		mRecyclerViewBookmarkList.addItemDecoration(new SimpleDividerItemDecoration(getResources()
				.getDrawable(R.drawable.line_divider)));
		mRecyclerViewBookmarkList.setHasFixedSize(true);

		mLayoutManagerBookmarkList = new LinearLayoutManager(getActivity().getApplicationContext());
		mRecyclerViewBookmarkList.setLayoutManager(mLayoutManagerBookmarkList);

		// The item adapter is never set on the RecyclerView directly; the endless wrapper below
		// delegates to it.
		mAdapterBookmarkList = new MyBookmarkListAdapter(getActivity().getApplicationContext());

		mEndlessAdapterBookmarkList = new EndlessRecyclerViewAdapter(getActivity().getApplicationContext(),
				mAdapterBookmarkList, this, R.layout.item_loading, true);
		mRecyclerViewBookmarkList.setAdapter(mEndlessAdapterBookmarkList);

		// The same listener object is set again in setCallbackContainer.
		mAdapterBookmarkList.setOnItemClickListener(mBookmarkItemClickListener);

		// set back to loading when loading the first-page of data.
		mEndlessAdapterBookmarkList.onDataReady(false);

		// Breadcrumb strip laid out horizontally, not reversed.
		mRecyclerViewFolderPaths = (RecyclerView) view.findViewById(R.id.recyclerViewFolderPaths);
		mLayoutManagerFolderPaths = new LinearLayoutManager(getActivity().getApplicationContext(),
				LinearLayoutManager.HORIZONTAL, false);
		mRecyclerViewFolderPaths.setLayoutManager(mLayoutManagerFolderPaths);

		mAdapterFolderPaths = new FolderPathAdapter(getActivity());
		mRecyclerViewFolderPaths.setAdapter(mAdapterFolderPaths);

		mAdapterFolderPaths.setOnItemClickListener(mFolderPathItemClickListener);

		// Crumb taps are handled by this touch listener, not by mFolderPathItemClickListener: a
		// tap on the root crumb toggles the folder popup, and a long press on any crumb opens its
		// folder menu.
		mRecyclerViewFolderPaths.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(),
				mRecyclerViewFolderPaths, new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				Log.d(TAG, "RecyclerViewFolderPaths.OnItemTouchListener: onItemClick");

				// Only the crumb whose predefined type is "root" reacts to a tap; taps on other
				// crumbs do nothing.
				if ("root".equalsIgnoreCase(mAdapterFolderPaths.getItem(position).getPredefinedType())) {
					if (!mIsShowingPopupWindowFolders) {
						// Passes the stored index so the new popup highlights the folder now in
						// use.
						showFolderListPopupWindow(view, mSelectedFolderPosition);
					} else {
						if (mPopupWindowFolders != null) {
							mPopupWindowFolders.dismiss();
						}
					}
				}

			}

			@Override public void onItemLongClick(View view, int position) {
				Log.d(TAG, "RecyclerViewFolderPaths.OnItemTouchListener: onItemLongClick");
				Folder folder = mAdapterFolderPaths.getItem(position);
				// Opens the menu for the pressed crumb, whose type decides which actions are
				// enabled.
				showFolderPopupMenu(view, position);
			}
		}));

		// Builds the first breadcrumb; when signed in, the first loadList is started from that
		// call's callbacks, and when signed out no list load is started here.
		loadDefaultFolderPaths(null);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

    @Override
    public void onResume() {
        super.onResume();

        // The screen name is set before the view hit is built, so the hit is recorded under
        // "MyBookmark" on every resume.
        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode +  ", resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 70 is the one the edit action passes to startActivityForResult; any other
		// request, or any result code other than 100, leaves the list as it is.
		if (requestCode == 70 && resultCode == 100) {
			// The position was put in the edit intent, so it names the row that was edited; -1
			// (extra missing) skips the update.
			int position = data.getIntExtra("position", -1);
			Bookmark newBookmark = (Bookmark) data.getSerializableExtra("bookmark");

			if (position >= 0) {
				Bookmark oldBookmark = mAdapterBookmarkList.getItem(position);

				// Updates the row only if it still holds the same bookmark id, since the list can
				// be cleared and reloaded while the edit screen is open.
				if (newBookmark.getId().equals(oldBookmark.getId())) {
					// When a real folder (id > 0) is shown and the bookmark now has another folder
					// id, the row leaves this view; e.g. folder 5 is shown and the bookmark moves
					// to 7, so it is removed, and if it stays in 5 it is replaced in place.
					if (mSelectedFolder != null && mSelectedFolder.getId() != null
							&& mSelectedFolder.getId() > 0
							&& !mSelectedFolder.getId().equals(newBookmark.getFolderId())) {
						mAdapterBookmarkList.remove(position);
					} else {
						// The "no_folder_list" view is selected and the bookmark now has a folder,
						// so it leaves this view.
						if (mSelectedFolder != null && "no_folder_list".equalsIgnoreCase(mSelectedFolder.getPredefinedType()) &&
								newBookmark.getFolderId() != null) {
							mAdapterBookmarkList.remove(position);
						} else {
							// Removing and re-inserting at the same index puts the edited object
							// where the old one was, so the row shows the new fields.
							mAdapterBookmarkList.remove(position);
							mAdapterBookmarkList.add(position, newBookmark);
						}
					}
				}
			}
		}
	}

	/**
	 * Row tap opens the bookmark; the row's menu button opens the open/edit/delete menu.
	 */
	MyBookmarkListAdapter.OnItemClickListener mBookmarkItemClickListener =
			new MyBookmarkListAdapter.OnItemClickListener() {
		@Override public void onItemClick(View view, int position) {
			openBookmark(position);
		}

		@Override
		public void onPopupMenuClick(final View view, final int position) {
			showBookmarkPopupMenu(view, position);
		}
	};

	/**
	 * Crumb clicks reported by the adapter are only logged; the real handling lives in the touch
	 * listener set up in onCreateView.
	 */
	FolderPathAdapter.OnItemClickListener mFolderPathItemClickListener =
			new FolderPathAdapter.OnItemClickListener() {
				@Override public void onItemClick(View view, int position) {
					Log.d(TAG, "FolderPathAdapter.OnItemClickListener: onItemClick");
				}
			};

	/**
	 * The bookmark is captured when the menu opens; the edit action reads the item at the position
	 * again when chosen.
	 */
	private void showBookmarkPopupMenu(final View view, final int position) {
		final Bookmark bookmark = mAdapterBookmarkList.getItem(position);

		PopupMenu popup = new PopupMenu(getActivity(), view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_menu_list_item_bookmark, popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				boolean handled = true;
				switch (item.getItemId()) {
					case R.id.action_delete:
						showDeleteBookmarkConfirmDialog(bookmark, position);
						break;
					case R.id.action_edit:
						Bookmark currentBookmark = mAdapterBookmarkList.getItem(position);

						Intent intent = new Intent(getActivity().getApplicationContext(),
								BookmarkDetailActivity.class);
						// Mode 2 and the position go to the detail screen; the position comes back
						// in onActivityResult so the right row can be replaced.
						intent.putExtra("mode", 2);
						intent.putExtra("bookmark", currentBookmark);
						intent.putExtra("position", position);

						startActivityForResult(intent, 70);

						MyBookmarkFragment.this.getTracker().send(new HitBuilders.EventBuilder()
								.setCategory(SCREEN_NAME)
								.setAction("editBookmark")
								.setLabel(currentBookmark.getUrl())
								.build());

						break;
					case R.id.action_open:
						openBookmark(position);
						MyBookmarkFragment.this.getTracker().send(new HitBuilders.EventBuilder()
								.setCategory(SCREEN_NAME)
								.setAction("openBookmark")
								.setLabel(bookmark.getUrl())
								.build());
						break;
					default:
						handled = false;
						break;
				}
				// Returning false for ids not listed here lets the menu treat the click as
				// unhandled.
				return handled;
			}
		});

		popup.show();
	}

	/**
	 * Enables actions by crumb type: on "root" only adding a sub-folder stays enabled, on "all"
	 * and "no_folder_list" add, edit and delete are all disabled, and on any other folder only
	 * edit and delete stay enabled.
	 */
	private void showFolderPopupMenu(View view, final int position) {
		final Folder folder = mAdapterFolderPaths.getItem(position);

		PopupMenu popup = new PopupMenu(getActivity(), view);
		Menu menu = popup.getMenu();
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_menu_list_item_folder_path, popup.getMenu());

		if ("root".equalsIgnoreCase(folder.getPredefinedType())) {
			menu.findItem(R.id.action_edit_folder).setEnabled(false);
			menu.findItem(R.id.action_delete_folder).setEnabled(false);
		} else if ("all".equalsIgnoreCase(folder.getPredefinedType())
				|| "no_folder_list".equalsIgnoreCase(folder.getPredefinedType())) {
			menu.findItem(R.id.action_edit_folder).setEnabled(false);
			menu.findItem(R.id.action_delete_folder).setEnabled(false);
			menu.findItem(R.id.action_add_sub_folder).setEnabled(false);
		} else {
			menu.findItem(R.id.action_add_sub_folder).setEnabled(false);
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				boolean handled = true;
				switch (item.getItemId()) {
					case R.id.action_add_sub_folder:
						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

						FolderDetailDialogFragment dialogFragment = new FolderDetailDialogFragment();
						// The dialog reports back through mFolderDetailDialogListener, which acts
						// only on modify mode.
						dialogFragment.setCallbackContainer(mFolderDetailDialogListener);
						Bundle args = new Bundle();
						args.putInt("mode", FolderDetailDialogFragment.CREATE_MODE);
						// The same value 10 is passed as the third argument of getFolderList
						// elsewhere in this fragment.
						args.putInt("groupd", 10);
						dialogFragment.setArguments(args);

						dialogFragment.show(fragmentManager,"FolderDetailDialogFragment");

						MyBookmarkFragment.this.getTracker().send(new HitBuilders.EventBuilder()
								.setCategory(SCREEN_NAME)
								.setAction("addFolder")
								.setLabel("site")
								.build());

					break;
					case R.id.action_edit_folder:
						fragmentManager = getActivity().getSupportFragmentManager();

						dialogFragment = new FolderDetailDialogFragment();
						dialogFragment.setCallbackContainer(mFolderDetailDialogListener);
						args = new Bundle();
						args.putInt("mode", FolderDetailDialogFragment.MODIFY_MODE);
						args.putInt("groupd", 10);
						// Modify mode also passes the folder of the long-pressed crumb, so the
						// dialog edits that folder.
						args.putSerializable("folder", folder);
						dialogFragment.setArguments(args);

						dialogFragment.show(fragmentManager,"FolderDetailDialogFragment");

						MyBookmarkFragment.this.getTracker().send(new HitBuilders.EventBuilder()
								.setCategory(SCREEN_NAME)
								.setAction("editFolder")
								.setLabel("site")
								.build());

					break;
					case R.id.action_delete_folder:
						// Deleting starts with a confirm dialog, then a server check for contents,
						// before any delete request.
						showDeleteFolderConfirmDialog(folder);
						break;
					default:
						handled = false;
						break;
				}
				return handled;
			}
		});

		popup.show();
	}

	/**
	 * Returns null when no one is signed in; every caller skips its request on null.
	 */
	private static BookmarkSvcApi getBookmarkServiceEndpoint(Context context) {
		// Endpoint URL
		String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);

		UserSession session = UserSessionManager.getInstance(context).getSession();

		if (session.isSignedIn()) {
			return BookmarkSvc.init(context, apiSvcUrl);
		} else {
			return null;
		}

	}

	/**
	 * Never returns null; signed-in users get the three-argument init with true, others the
	 * two-argument one.
	 */
	private static SiteSvcApi getSiteServiceEndpoint(Context context) {
		// Endpoint URL
		String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);

		UserSession session = UserSessionManager.getInstance(context).getSession();

		if (session.isSignedIn()) {
			return SiteSvc.init(context, apiSvcUrl, true);
		} else {
			return SiteSvc.init(context, apiSvcUrl);
		}
	}

	/**
	 * Same rule as the bookmark endpoint: null unless signed in.
	 */
	private static FolderSvcApi getFolderServiceEndpoint(Context context) {
		// Endpoint URL
		String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);

		UserSession session = UserSessionManager.getInstance(context).getSession();

		if (session.isSignedIn()) {
			return FolderSvc.init(context, apiSvcUrl);
		} else {
			return null;
		}
	}

	/**
	 * Reloads only if a bookmark added to folderId would belong in the current view: no folder
	 * selected, a selected entry with no id (such as the predefined popup entries), or a matching
	 * id. E.g. folder 5 shown and a bookmark added to 5 reloads, added to 7 does nothing, and
	 * after a folder delete (position -1) nothing reloads.
	 */
	public void loadListOnAdd(Long folderId) {
		if (mSelectedFolderPosition >= 0) {
			if (mSelectedFolder == null
					|| mSelectedFolder.getId() == null
					|| mSelectedFolder.getId().equals(folderId)
					|| mSelectedFolder.getId() == folderId) {
				loadList();
			}
		}
	}

	/**
	 * Clearing first makes the next loadListFromServer read an item count of 0, so paging starts
	 * again at offset 0.
	 */
	public void loadList() {
		mAdapterBookmarkList.clearAll();
		mEndlessAdapterBookmarkList.restartAppending();
	}

	/**
	 * Builds the breadcrumb as root plus one more crumb. Signed out, that is "all" at once with no
	 * request; signed in, it waits for the folder list and then loads the list. When the session
	 * has no user, neither the breadcrumb nor the list is filled.
	 */
	private void loadDefaultFolderPaths(Long defaultFolderId) {
		if (getActivity() != null) {
			final List<Folder> folderPaths = new ArrayList<Folder>();

			final Folder folderRoot = new Folder();
			folderRoot.setName(getString(R.string.text_bookmark_folder_root));
			folderRoot.setDepth(0);
			folderRoot.setPredefinedType("root");

			folderPaths.add(folderRoot);

			final Folder folderAll = new Folder();
			folderAll.setName(getString(R.string.text_bookmark_folder_all_list));
			folderAll.setDepth(1);
			folderAll.setPredefinedType("all");

			UserSession userSession =
					UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();

			if (!userSession.isSignedIn()) {
				Log.d(TAG, "*** loadList: isSignedIn? = " + userSession.isSignedIn());

				// Emptied before the new two-crumb list is set, so crumbs are never doubled.
				mAdapterFolderPaths.clearAll();

				folderPaths.add(folderAll);

				mAdapterFolderPaths.setDataset(folderPaths);
			} else {

				final FolderSvcApi svc = getFolderServiceEndpoint(getActivity().getApplicationContext());

				if (svc != null) {
					User user = userSession.getUser(getActivity().getApplicationContext());

					if (user != null) {
						long userId = user.getId();

						String deviceId = user.getUserDevice().getDeviceId();

						Call<List<Folder>> call = svc.getFolderList(userId, deviceId,
								10, null);

						call.enqueue(new retrofit2.Callback<List<Folder>>() {
							@Override
							public void onResponse(Response<List<Folder>> response) {

								if (response.isSuccess()) {
									// If the screen has gone, only the progress bar is hidden;
									// crumbs and list are left alone.
									if (getActivity() == null) {
										// Activity no longer available
										mProgressBarFolder.setVisibility(View.GONE);
									} else {
										// Activity is available

										List<Folder> folders = response.body();

										// With a defaultFolderId, the matching folder becomes
										// crumb 1, and if none matches there is only the root
										// crumb. The only call here passes null, so this path
										// always ends up adding "all".
										if (folders != null && folders.size() > 0 && defaultFolderId != null) {
											for (Folder folder : folders) {
												if (folder.getId() == defaultFolderId) {
													folderPaths.add(folder);
													break;
												}
											}
										} else {
											folderPaths.add(folderAll);
										}

										mAdapterFolderPaths.setDataset(folderPaths);

										mProgressBarFolder.setVisibility(View.GONE);

										loadList();
									}

								} else {
									// error response, no access to resource?
									int statusCode = response.code();

									String errorMsg = statusCode + " - " + response.message();
									String strErrorBody = null;
									try {
										ResponseBody errorBody = response.errorBody();
										strErrorBody = errorBody.string();

										Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
									} catch (IOException e) {
										// ignore
									}

									// On an error reply the breadcrumb still falls back to root
									// plus "all" and the list loads, so bookmarks show even
									// without folders.
									folderPaths.add(folderAll);

									mAdapterFolderPaths.setDataset(folderPaths);

									mProgressBarFolder.setVisibility(View.GONE);

									loadList();

									if (getActivity() != null) {
										Toast.makeText(getActivity(), "Unable to fetch the folder list.",
												Toast.LENGTH_SHORT).show();
									}
								}
							}

							@Override
							public void onFailure(Throwable t) {
								Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

								// A network failure takes the same fallback as an error reply.
								folderPaths.add(folderAll);

								mAdapterFolderPaths.setDataset(folderPaths);

								mProgressBarFolder.setVisibility(View.GONE);

								loadList();
								if (getActivity() != null) {
									Toast.makeText(getActivity(), "Unable to fetch the folder list.",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Three cases: a site id above 0 fetches the site and passes it to the host; a null or 0 site
	 * id with no article id (null or "") calls the host at once with a null site; any other mix,
	 * such as an article id without a site or a negative site id, does nothing.
	 */
	private void openBookmark(final int position) {
		final Bookmark bookmark = mAdapterBookmarkList.getItem(position);

		Log.d(TAG, "*** bookmark: siteId = " + bookmark.getSiteId());

		if (bookmark.getSiteId() != null && bookmark.getSiteId() > 0) {
			// this bookmark is for a bookmarked site.
			final SiteSvcApi svc = getSiteServiceEndpoint(getActivity().getApplicationContext());

			if (svc != null) {
				Call<Site> call = svc.getSite(bookmark.getSiteId());

				call.enqueue(new retrofit2.Callback<Site>() {
					@Override
					public void onResponse(Response<Site> response) {

						if (response.isSuccess()) {
							Site site = response.body();
							// The host gets the bookmark captured before the request, the fetched
							// site, and the original position.
							mCallbackRef.get().onMyBookmarkItemClick(bookmark, site, position);
						} else {
							// error response, no access to resource?
							int statusCode = response.code();

							String errorMsg = statusCode + " - " + response.message();
							String strErrorBody = null;
							try {
								ResponseBody errorBody = response.errorBody();
								strErrorBody = errorBody.string();

								Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
							} catch (IOException e) {
								// ignore
							}

							if (getActivity() != null) {
								// The toast includes the status code and message built above, e.g.
								// "404 - Not Found".
								Toast.makeText(getActivity(), "Unable to fetch the site information: " + errorMsg,
										Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onFailure(Throwable t) {
						Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

						if (getActivity() != null) {
							Toast.makeText(getActivity(), "Unable to fetch the site information.",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		} else if ((bookmark.getSiteId() == null || bookmark.getSiteId() == 0)
				&& (bookmark.getArticleId() == null || bookmark.getArticleId().equals(""))) {
			// this bookmark has neither a site nor an article.
			mCallbackRef.get().onMyBookmarkItemClick(bookmark, null, position);
		}
	}

	/**
	 * The row is removed only after the server confirms, using the position captured when the menu
	 * opened; the host is then told through onMyBookmarkItemRemove.
	 */
	private void deleteBookmark(final Bookmark bookmark, final int position) {
		BookmarkSvcApi svc = getBookmarkServiceEndpoint(getActivity().getApplicationContext());

		if (svc != null) {
			UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();

			User user = userSession.getUser(getActivity().getApplicationContext());
			long userId = user.getId();
			String deviceId = user.getUserDevice().getDeviceId();

			long bookmarkId = bookmark.getId();

			Call<String> call = svc.deleteBookmark(userId, deviceId, bookmarkId);
			call.enqueue(new retrofit2.Callback<String>() {
				@Override
				public void onResponse(Response<String> response) {

					if (response.isSuccess()) {
						String s = response.body();

						Log.d(TAG, "*** delete: position = " + position);

						mAdapterBookmarkList.remove(position);
						mAdapterBookmarkList.notifyDataSetChanged();

						// Runs after the local removal, so the host sees the list already
						// shortened.
						mCallbackRef.get().onMyBookmarkItemRemove(bookmark, position);

						if (getActivity() != null) {
							Toast.makeText(getActivity(), R.string.msg_success_delete,
									Toast.LENGTH_SHORT).show();
						}

					} else {
						// error response, no access to resource?
						int statusCode = response.code();

						String errorMsg = statusCode + " - " + response.message();
						String strErrorBody = null;
						try {
							ResponseBody errorBody = response.errorBody();
							strErrorBody = errorBody.string();

							Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
						} catch (IOException e) {
							// ignore
						}

						if (getActivity() != null) {
							Toast.makeText(getActivity(), R.string.msg_fail_delete, Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onFailure(Throwable t) {
					Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

					if (getActivity() != null) {
						Toast.makeText(getActivity(), R.string.msg_fail_delete, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * The popup list always starts with "all" at index 0 and "no_folder_list" at index 1, with
	 * server folders from index 2; selectedPosition indexes this combined list. Signed out,
	 * nothing is shown.
	 */
	public void showFolderListPopupWindow(View view, int selectedPosition) {

		final List<Folder> folders = new ArrayList<Folder>();

		final Folder folderAll = new Folder();
		folderAll.setName(getString(R.string.text_bookmark_folder_all_list));
		folderAll.setDepth(1);
		folderAll.setPredefinedType("all");

		folders.add(folderAll);

		final Folder folderNonList = new Folder();
		folderNonList.setName(getString(R.string.text_bookmark_folder_no_folder_list));
		folderNonList.setDepth(1);
		folderNonList.setPredefinedType("no_folder_list");

		folders.add(folderNonList);

		final Context context = getActivity().getApplicationContext();

		UserSession userSession =
				UserSessionManager.getInstance(context).getSession();

		if (!userSession.isSignedIn()) {
			Log.d(TAG, "*** loadList: isSignedIn? = " + userSession.isSignedIn());

		} else {

			FolderSvcApi svc = getFolderServiceEndpoint(context);

			if (svc != null) {
				User user = userSession.getUser(context);
				long userId = user.getId();

				String deviceId = user.getUserDevice().getDeviceId();

				if (svc != null) {
					Call<List<Folder>> call
							= svc.getFolderList(userId, deviceId, 10, null);

					call.enqueue(new retrofit2.Callback<List<Folder>>() {
						public void onResponse(Response<List<Folder>> response) {
							if (response.isSuccess()) {
								List<Folder> result = response.body();

								if (result != null && result.size() > 0) {
									// An empty or null body still shows the popup with the two
									// fixed entries.
									folders.addAll(result);
								}

								// A new window is made on each open and reports to this fragment,
								// which receives the selection and close events.
								mPopupWindowFolders = new FolderListPopupWindow(context, folders);
								mPopupWindowFolders.setCallbackContainer(MyBookmarkFragment.this);

								mPopupWindowFolders.show(view);
								// Selection is set after show, so the highlight is applied to the
								// window just displayed.
								mPopupWindowFolders.selectItem(selectedPosition);

								// Set only on success; on error or failure the flag stays false
								// and the next root tap tries to open the popup again.
								mIsShowingPopupWindowFolders = true;

								mProgressBarFolder.setVisibility(View.GONE);

							} else {
								// error response, no access to resource?
								int statusCode = response.code();

								String errorMsg = statusCode + " - " + response.message();
								String strErrorBody = null;
								try {
									ResponseBody errorBody = response.errorBody();
									strErrorBody = errorBody.string();

									Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
								} catch (IOException e) {
									// ignore
								}

								mProgressBarFolder.setVisibility(View.GONE);

								if (getActivity() != null) {
									Toast.makeText(getActivity(), "Unable to fetch the folder list.",
											Toast.LENGTH_SHORT).show();
								}
							}

						}

						@Override
						public void onFailure(Throwable t) {
							Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

							mProgressBarFolder.setVisibility(View.GONE);

							if (getActivity() != null) {
								Toast.makeText(getActivity(), "Unable to fetch the folder list.",
										Toast.LENGTH_SHORT).show();
							}
						}
					});

				}
			}
		}
	}

	/**
	 * The delete request is sent only from the OK button, and the analytics event is sent at that
	 * moment, before the server answers.
	 */
	private void showDeleteBookmarkConfirmDialog(final Bookmark bookmark, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_message_confirm_delete);
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
				dialog.cancel();
			}
		});
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				deleteBookmark(bookmark, position);

				MyBookmarkFragment.this.getTracker().send(new HitBuilders.EventBuilder()
						.setCategory(SCREEN_NAME)
						.setAction("deleteBookmark")
						.setLabel(bookmark.getUrl())
						.build());
			}
		});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * OK leads to checkDeleteFolder rather than a direct delete, so a folder that still holds
	 * bookmarks is refused.
	 */
	private void showDeleteFolderConfirmDialog(final Folder folder) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_message_confirm_delete);
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
				dialog.cancel();
			}
		});
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				checkDeleteFolder(folder);

			}
		});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Asks the server whether the folder still has children or bookmarks: a body of "true" shows a
	 * refusal toast, "false" goes on to deleteFolder, and any other body does nothing.
	 */
	private void checkDeleteFolder(final Folder folder) {

		final FolderSvcApi svc = getFolderServiceEndpoint(getActivity().getApplicationContext());

		if (svc != null) {
			UserSession userSession =
					UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();

			User user = userSession.getUser(getActivity().getApplicationContext());

			Long userId = user.getId();

			String deviceId = user.getUserDevice().getDeviceId();

			Long folderId = folder.getId();

			Call<String> call = svc.hasFolderChildrenBookmarks(userId, folderId);

			call.enqueue(new retrofit2.Callback<String>() {
				@Override
				public void onResponse(Response<String> response) {

					if (response.isSuccess()) {
						String result = response.body();

						if ("true".equalsIgnoreCase(result)) {
							if (getActivity() != null) {
								Toast.makeText(getActivity(), R.string.msg_cannot_delete_folder_not_empty,
										Toast.LENGTH_SHORT).show();
							}
						} else if ("false".equalsIgnoreCase(result)) {
							deleteFolder(folder);
						}

					} else {
						// error response, no access to resource?
						int statusCode = response.code();

						String errorMsg = statusCode + " - " + response.message();
						String strErrorBody = null;
						try {
							ResponseBody errorBody = response.errorBody();
							strErrorBody = errorBody.string();

							Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
						} catch (IOException e) {
							// ignore
						}

						if (getActivity() != null) {
							Toast.makeText(getActivity(), R.string.msg_fail_delete, Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onFailure(Throwable t) {
					Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

					if (getActivity() != null) {
						Toast.makeText(getActivity(), R.string.msg_fail_delete, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * On success, clears the selection and puts a "folder_not_selected" crumb at index 1; the
	 * bookmark list is not reloaded here.
	 */
	private void deleteFolder(final Folder folder) {
		final FolderSvcApi svc = getFolderServiceEndpoint(getActivity().getApplicationContext());

		if (svc != null) {
			UserSession userSession =
					UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();

			User user = userSession.getUser(getActivity().getApplicationContext());

			Long userId = user.getId();

			String deviceId = user.getUserDevice().getDeviceId();

			Long folderId = folder.getId();

			Call<String> call = svc.deleteFolder(userId, deviceId, folderId);

			call.enqueue(new retrofit2.Callback<String>() {
				@Override
				public void onResponse(Response<String> response) {

					if (response.isSuccess()) {
						String s = response.body();

						// Cleared before the activity check, so the selection resets even if the
						// screen is gone; -1 also stops loadListOnAdd from reloading.
						mSelectedFolderPosition = -1;
						mSelectedFolder = null;

						if (getActivity() == null) {
							return;
						}

						Folder folderNone = new Folder();
						folderNone.setName(getString(R.string.text_bookmark_folder_not_selected));
						folderNone.setDepth(1);
						folderNone.setPredefinedType("folder_not_selected");

						// Relies on the breadcrumb having its second crumb at index 1, as
						// loadDefaultFolderPaths builds it.
						mAdapterFolderPaths.remove(1);
						mAdapterFolderPaths.add(1, folderNone);

						Toast.makeText(getActivity(), R.string.msg_success_delete,
								Toast.LENGTH_SHORT).show();

					} else {
						// error response, no access to resource?
						int statusCode = response.code();

						String errorMsg = statusCode + " - " + response.message();
						String strErrorBody = null;
						try {
							ResponseBody errorBody = response.errorBody();
							strErrorBody = errorBody.string();

							Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
						} catch (IOException e) {
							// ignore
						}

						if (getActivity() != null) {
							Toast.makeText(getActivity(), R.string.msg_fail_delete, Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onFailure(Throwable t) {
					Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

					if (getActivity() != null) {
						Toast.makeText(getActivity(), R.string.msg_fail_delete, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * position is the index in the popup list and is saved for the next open; the chosen folder
	 * becomes crumb 1 and the filter used by loadListFromServer.
	 */
	@Override
	public void onFolderItemSelected(int position, Folder item) {
		mSelectedFolderPosition = position;
		mSelectedFolder = item;

		mAdapterFolderPaths.remove(1);
		mAdapterFolderPaths.add(1, item);

		loadList();
	}

	/**
	 * Clearing both makes the next root tap build and show a fresh popup.
	 */
	@Override
	public void onFolderPopupWindowClosed() {
		mIsShowingPopupWindowFolders = false;
		mPopupWindowFolders = null;
	}

	/**
	 * Despite its name, dismisses the folder popup if it is showing and returns true only when
	 * this call dismissed it, false when nothing was open.
	 */
	public boolean isShowingPopupWindow() {
		boolean dismissed = false;

		if (mIsShowingPopupWindowFolders) {
			mPopupWindowFolders.dismiss();
			mIsShowingPopupWindowFolders = false;

			dismissed = true;
		}

		return dismissed;
	}
	/**
	 * Called by the endless adapter when its loading row needs data, and after loadList restarts
	 * appending.
	 */
	@Override
	public void onLoadMoreRequested() {
		if (mSelectedFolder != null) {
			Log.d(TAG, "*** onLoadMoreRequested: selectedFolderId = " + mSelectedFolder.getId() +
					", selectedFolderName = " + mSelectedFolder.getName());
		} else {
			Log.d(TAG, "*** onLoadMoreRequested: selectedFolder = " + mSelectedFolder);
		}

		loadListFromServer();
	}

	/**
	 * Fetches one page for the current filter and appends it. Signed out, it only turns the
	 * loading row off; the call is posted to the calling thread's looper so it runs after the
	 * current call returns rather than inside it.
	 */
	private void loadListFromServer() {
		if (getActivity() != null) {
			final UserSession userSession =
					UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();

			if (!userSession.isSignedIn()) {
				Log.d(TAG, "*** loadListFromServer: isSignedIn? = " + userSession.isSignedIn());

				// not signed in: stop the loading state of the list.
				Handler handler = new Handler();
				Runnable r = new Runnable() {
					public void run() {
						mEndlessAdapterBookmarkList.onDataReady(false);
					}
				};
				handler.post(r);

			} else {
				final BookmarkSvcApi svc = getBookmarkServiceEndpoint(getActivity().getApplicationContext());

				if (svc != null) {
					User user = userSession.getUser(getActivity().getApplicationContext());

					long userId = user.getId();

					String deviceId = user.getUserDevice().getDeviceId();

					// The offset is the number of rows already held; e.g. with 40 rows loaded the
					// request asks for 20 starting at 40.
					int offset = mAdapterBookmarkList.getItemCount();

					Log.d(TAG, "*** onLoadMoreRequested: before offset = " + offset);

					// Both stay null with no selection, so the server gets no folder id and the
					// "default" option.
					Long selectedFolderId = null;
					String predefinedType = null;

					if (mSelectedFolder != null) {
						selectedFolderId = mSelectedFolder.getId();
						predefinedType = mSelectedFolder.getPredefinedType();
					}

					String searchOption = "default";
					// Only the "no_folder_list" entry changes the option, to "no_fold"; a real
					// folder keeps "default" and sends its id.
					if (predefinedType != null && "no_folder_list".equalsIgnoreCase(predefinedType)) {
						searchOption = "no_fold";
					}

					Call<List<Bookmark>> call =
							svc.getBookmarkList(userId, deviceId, selectedFolderId, searchOption, PAGE_LIMIT, offset);

					call.enqueue(new retrofit2.Callback<List<Bookmark>>() {
						public void onResponse(Response<List<Bookmark>> response) {
							if (response.isSuccess()) {
								if (getActivity() != null) {

									List<Bookmark> bookmarks = response.body();

									mAdapterBookmarkList.addDataset(bookmarks);

									int itemCount = mAdapterBookmarkList.getItemCount();

									Log.d(TAG,
											"*** onLoadMoreRequested: result size = " + bookmarks.size() + ", after item count = " + itemCount);

									// A short page ends appending; e.g. 47 bookmarks come as 20,
									// 20, 7, and the 7 turns the loading row off. With exactly 40,
									// a third request returns 0 and ends it.
									if (bookmarks.size() < PAGE_LIMIT) {
										mEndlessAdapterBookmarkList.onDataReady(false);
									} else {
										mEndlessAdapterBookmarkList.onDataReady(true);
									}
								}
							} else {
								// error response, no access to resource?
								int statusCode = response.code();

								String errorMsg = statusCode + " - " + response.message();
								String strErrorBody = null;
								try {
									ResponseBody errorBody = response.errorBody();
									strErrorBody = errorBody.string();

									Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
								} catch (IOException e) {
									// ignore
								}

								// The task name matches the one checked in
								// onRetryDialogPositiveClick and onRetryDialogNegativeClick; the
								// toast is shown only when no retry dialog was shown.
								if (!showRetryDialog(statusCode, response.message(), strErrorBody, "loadListFromServer")) {
									if (getActivity() != null) {
										Toast.makeText(getActivity(), "Unable to fetch the bookmark list.",
												Toast.LENGTH_SHORT).show();
									}
								}
							}

						}

						@Override
						public void onFailure(Throwable t) {
							Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

							if (!showRetryDialog(t, "loadListFromServer")) {
								// The loading row is turned off only for an empty list; a partly
								// filled list keeps it.
								int itemCount = mAdapterBookmarkList.getItemCount();
								if (itemCount == 0) {
									mEndlessAdapterBookmarkList.onDataReady(false);
								}

								if (getActivity() != null) {
									Toast.makeText(getActivity(), "Unable to fetch the bookmark list.",
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					});

				}
			}
		}

	}

	/**
	 * The retry runs with the same offset, since a failed request added no rows.
	 */
	public void onRetryDialogPositiveClick(String task, Serializable... param) {

		if (task.equalsIgnoreCase("loadListFromServer")) {
			loadListFromServer();
		}
	}

	/**
	 * Declining a retry turns the loading row off only when nothing has been loaded yet.
	 */
	public void onRetryDialogNegativeClick(String task, Serializable... param) {
		if (task.equalsIgnoreCase("loadListFromServer")) {
			int itemCount = mAdapterBookmarkList.getItemCount();
			if (itemCount == 0) {
				mEndlessAdapterBookmarkList.onDataReady(false);
			}
		}
	}

	/**
	 * Create mode and the cancel button change nothing here; only a modify confirmation updates
	 * the breadcrumb.
	 */
	FolderDetailDialogFragment.FolderDetailDialogListener mFolderDetailDialogListener =
			new FolderDetailDialogFragment.FolderDetailDialogListener() {
				@Override
				public void onDialogPositiveClick(FolderDetailDialogFragment dialog, Folder folder, int mode) {
					// In modify mode the renamed folder is assumed to be the one at breadcrumb
					// position 1, so only its name is copied over.
					if (mode == FolderDetailDialogFragment.MODIFY_MODE) {
						Folder selectedFolder = mAdapterFolderPaths.getItem(1);
						selectedFolder.setName(folder.getName());

						// The name was changed on the object already in the adapter, so a redraw
						// is all that is needed.
						mAdapterFolderPaths.notifyDataSetChanged();
					}
				}

				@Override
				public void onDialogNegativeClick(FolderDetailDialogFragment dialog, Folder folder, int mode) {

				}
			};
}
