package com.normelin.apps.brainwavetherapy.b;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normelin.apps.brainwavetherapy.Generator;
import com.normelin.apps.brainwavetherapy.R;

/**
 * List rows for presets, each with a trash icon that opens the delete dialog.
 */
public final class PresetAdapter
        extends ArrayAdapter<Preset>
{
    private Preset[] presets = null;
    private Generator generator = null;
    private ListView listView = null;
    private TextView statusView = null;
    private Context context;
    private int layoutResId;

    public PresetAdapter(Context paramContext, Preset[] paramArrayOfPreset, Generator paramGenerator, ListView paramListView, TextView paramTextView)
    {
        super(paramContext, R.layout.row, paramArrayOfPreset);
        this.context = paramContext;
        this.layoutResId = R.layout.row;
        this.presets = paramArrayOfPreset;
        this.generator = paramGenerator;
        this.listView = paramListView;
        this.statusView = paramTextView;
    }

    /**
     * Breaks references once the list is done with it; getView and row clicks after this throw
     * NullPointerException.
     */
    public final void release()
    {
        this.context = null;
        this.presets = null;
        this.generator = null;
        this.listView = null;
        this.statusView = null;
    }

    public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
        ViewHolder localViewHolder;
        // Rows are recycled: only a new view is inflated and gets a holder, and later passes reuse
        // the holder from its tag.
        if (paramView == null)
        {
            paramView = LayoutInflater.from(this.context).inflate(this.layoutResId, paramViewGroup, false);
            localViewHolder = new ViewHolder();
            localViewHolder.nameView = ((TextView)paramView.findViewById(R.id.nameTextView));
            localViewHolder.baseView = ((TextView)paramView.findViewById(R.id.baseTextView));
            localViewHolder.freqView = ((TextView)paramView.findViewById(R.id.freqTextView));
            localViewHolder.leftView = ((TextView)paramView.findViewById(R.id.leftTextView));
            localViewHolder.rightView = ((TextView)paramView.findViewById(R.id.rightTextView));
            localViewHolder.typeView = ((TextView)paramView.findViewById(R.id.typeTextView));
            localViewHolder.imageView = ((ImageView)paramView.findViewById(R.id.imageView));
            localViewHolder.rowLayout = ((RelativeLayout)paramView.findViewById(R.id.row));
            paramView.setTag(localViewHolder);
        }
        else
        {
            localViewHolder = (ViewHolder)paramView.getTag();
        }
        // The presets array must stay in step with the adapter's items, since the row index reads
        // it directly.
        Preset localPreset = this.presets[paramInt];
        // The trash icon carries the row position as its tag
        localViewHolder.imageView.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View paramAnonymousView)
            {
                // The position is read from the tag at click time, because a recycled view is
                // rebound to another row after the listener is set.
                Integer localInteger = (Integer)paramAnonymousView.getTag();
                Generator.showDeleteDialog(presets[localInteger.intValue()].id, generator, listView, statusView);
            }
        });
        // Set on every bind so a reused icon points at its current row.
        localViewHolder.imageView.setTag(Integer.valueOf(paramInt));
        localViewHolder.nameView.setText("Name: " + localPreset.title);
        localViewHolder.baseView.setText("Base: " + String.valueOf(localPreset.baseFrequency) + "hz");
        localViewHolder.freqView.setText("Wave: " + String.valueOf(localPreset.binauralFrequency) + "hz");
        localViewHolder.leftView.setText("L:" + String.valueOf(localPreset.leftVolume) + "%");
        localViewHolder.rightView.setText("R:" + String.valueOf(localPreset.rightVolume) + "%");
        localViewHolder.typeView.setText("Type: " + localPreset.waveType);
        // Holds the preset's database id, not the row index.
        localViewHolder.position = localPreset.id;
        localViewHolder.imageView.setImageResource(R.drawable.trash_can);
        return paramView;
    }

    private static final class ViewHolder
    {
        TextView nameView;
        TextView baseView;
        TextView freqView;
        TextView leftView;
        TextView rightView;
        TextView typeView;
        ImageView imageView;
        RelativeLayout rowLayout;
        Integer position;
    }
}
