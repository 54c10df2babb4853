/*
 * Turns the video channel list tab into the audio one by overriding the hooks its parent fragment
 * calls: the channel type string, the activity opened for a channel, the two broadcast actions,
 * and the adapter. Every list operation the parent needs is passed on to ChannelAudioListAdapter
 * by casting mAdapter. These casts hold only while mAdapter is the adapter made by createAdapter.
 */
package com.torvodor.android.reader.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torvodor.android.reader.adapter.ChannelAudioListAdapter;
import com.torvodor.android.reader.model.Channel;
import com.torvodor.android.reader.model.Video;

import java.util.List;

/**
 * The audio channels tab: ChannelVideoListFragment with audio channels, their own adapter,
 * AudioListActivity for a channel and the audio playlist broadcast.
 */
public class ChannelAudioListFragment extends ChannelVideoListFragment {

    /**
     * The adapter holds its listener weakly, so this field keeps it alive. It passes the clicks on
     * to the video fragment's listener.
     */
    private ChannelAudioListAdapter.OnItemClickListener mAudioItemClickListener = new ChannelAudioListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            mItemClickListener.onItemClick(view, position);
        }

        @Override
        public void onPopupMenuClick(View view, int position) {
            mItemClickListener.onPopupMenuClick(view, position);
        }
    };

    @Override
    protected String getChannelType() {
        // Returned to the parent fragment as this tab's channel type.
        return "audio";
    }

    @Override
    protected Class<?> getChannelListActivityClass() {
        // The activity opened for one audio channel.
        return AudioListActivity.class;
    }

    @Override
    protected String getMyChannelAction() {
        // MainActivity listens for this action and reloads the audio channels of My page when it
        // arrives.
        return "com.torvodor.android.reader.ACTION_ADD_TO_MY_CHANNEL_AUDIO";
    }

    @Override
    protected String getMyPlaylistAction() {
        // MainActivity answers this action by reloading My page's audio list.
        return "com.torvodor.android.reader.ACTION_ADD_TO_MY_AUDIO";
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Built on the application context; the listener passed in is the field above, which lives
        // as long as this fragment.
        ChannelAudioListAdapter adapter = new ChannelAudioListAdapter(getActivity().getApplicationContext());
        adapter.setOnItemClickListener(mAudioItemClickListener);
        return adapter;
    }

    @Override
    protected Object getItem(int position) {
        // Each override below casts mAdapter, so it throws ClassCastException if mAdapter holds
        // another adapter type.
        return ((ChannelAudioListAdapter) mAdapter).getItem(position);
    }

    @Override
    protected void add(Channel channel, List<Video> videos) {
        ((ChannelAudioListAdapter) mAdapter).add(channel, videos);
    }

    @Override
    protected void setChannelBinSize(int binSize) {
        ((ChannelAudioListAdapter) mAdapter).setChannelBinSize(binSize);
    }

    @Override
    protected boolean isBinFull() {
        return ((ChannelAudioListAdapter) mAdapter).isBinFull();
    }

    @Override
    protected int getBasicItemCount() {
        return ((ChannelAudioListAdapter) mAdapter).getBasicItemCount();
    }

    @Override
    protected void clearAll() {
        ((ChannelAudioListAdapter) mAdapter).clearAll();
    }
}
