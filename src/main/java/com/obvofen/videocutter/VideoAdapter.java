/*
 * Binds a list of Video objects to rows of the video_list_row layout. Each row shows the video's
 * name, size and duration strings as they are.
 */
package com.obvofen.videocutter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows one row per video: its name, size and duration, with an options button.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.MyViewHolder> {
    private Context mContext;
    /**
     * The caller's list reference is stored, not copied. Changes the caller makes to it show up in
     * getItemCount and binding after the next refresh.
     */
    private List<Video> videoList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder, so rebinding a recycled row only sets text.
         */
        public TextView videoName, videoSize, videoDuration;

        public MyViewHolder(View view) {
            super(view);
            videoName = (TextView) view.findViewById(R.id.videoName);
            videoSize = (TextView) view.findViewById(R.id.videoSize);
            videoDuration = (TextView) view.findViewById(R.id.videoDuration);
        }
    }

    public VideoAdapter(Context mContext, List<Video> videoList) {
        this.mContext = mContext;
        this.videoList = videoList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the row the RecyclerView's layout
        // params. The RecyclerView adds the row itself.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.video_list_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Position indexes the stored list directly, so it must be below getItemCount;
        // RecyclerView only binds positions in that range.
        Video video = videoList.get(position);
        holder.videoName.setText(video.getVideoName());
        holder.videoSize.setText(video.getVideoSize());
        holder.videoDuration.setText(video.getVideoDuration());
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }
}
