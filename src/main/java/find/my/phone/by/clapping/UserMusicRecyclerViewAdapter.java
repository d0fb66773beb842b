/*
 * Binds each song of the given list, which the adapter does not copy, to a TextView row and sends
 * each row tap to the listener. Whether a row is highlighted is decided from StaticVar at every
 * bind, so rows that are bound again after that state changes take the new colour.
 */
package find.my.phone.by.clapping;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the user's short tracks. The saved track (currentMusic 8 with its id) is drawn in the
 * highlight colour, and its position is reported once so that a tap on it only replays.
 */
public class UserMusicRecyclerViewAdapter extends RecyclerView.Adapter<UserMusicRecyclerViewAdapter.ViewHolder> {

    private final List<UserMusicFragment.Song> mValues;
    private final OnListFragmentInteractionListener mListener;
    private final int mHighlightColor;
    private final int mRowBackgroundRes;
    /**
     * Set by the first bind of the highlighted row, so binding that row again, as scrolling does,
     * never reports its position a second time.
     */
    private boolean mStartReported = false;

    public UserMusicRecyclerViewAdapter(List<UserMusicFragment.Song> items, OnListFragmentInteractionListener listener,
                                        int highlightColor, int rowBackgroundRes) {
        mValues = items;
        mListener = listener;
        mHighlightColor = highlightColor;
        mRowBackgroundRes = rowBackgroundRes;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_usermusic, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final UserMusicFragment.Song song = mValues.get(position);
        holder.mTitle.setText(song.title);

        // Both tests must hold: with currentMusic other than 8, no row is highlighted, even one
        // whose id equals mUserMusicId.
        if (StaticVar.currentMusic == 8 && StaticVar.mUserMusicId == song.id) {
            holder.mTitle.setBackgroundColor(mHighlightColor);
            if (!mStartReported && mListener != null) {
                mStartReported = true;
                mListener.onListFragmentStartPosition(position);
            }
        } else {
            // Views are recycled, so the plain background must be set again here; otherwise a
            // reused highlighted view would keep the highlight colour.
            holder.mTitle.setBackgroundResource(mRowBackgroundRes);
        }

        holder.mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The position is read at tap time rather than taken from the bind, so it
                    // follows later moves; it is RecyclerView.NO_POSITION (-1) if the row is no
                    // longer bound.
                    mListener.onListFragmentInteraction(song, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(UserMusicFragment.Song item, int position);

        void onListFragmentStartPosition(int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;

        ViewHolder(View view) {
            super(view);
            // The root of the inflated layout must itself be a TextView, or this cast throws.
            mTitle = (TextView) view;
        }
    }
}
