/*
 * Binds an array of presets to list rows showing name, base and wave frequencies, both channel
 * volumes and type, plus a trash icon that opens Generator's delete dialog for that preset. Row
 * views are recycled, with their child views cached in a ViewHolder stored as the view's tag.
 * release() nulls the held references, after which getView cannot run because it indexes presets.
 */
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

public final class PresetAdapter
        extends ArrayAdapter<Preset>
{
    private Preset[] presets = null;
    private Generator generator = null;
    private ListView listView = null;
    private TextView statusView = null;
    private Context context;
    private int layoutResId;

    public PresetAdapter(Context context, Preset[] presets, Generator generator, ListView listView, TextView statusView)
    {
        // The same array goes to ArrayAdapter, so the row count is its length and the indexes used
        // in getView match.
        super(context, R.layout.row, presets);
        this.context = context;
        this.layoutResId = R.layout.row;
        this.presets = presets;
        this.generator = generator;
        this.listView = listView;
        this.statusView = statusView;
    }

    public final void release()
    {
        this.context = null;
        this.presets = null;
        this.generator = null;
        this.listView = null;
        this.statusView = null;
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // Inflation and the findViewById lookups happen only for a fresh row; a recycled row
        // reuses the holder from its tag.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(this.context).inflate(this.layoutResId, parent, false);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.nameTextView);
            holder.baseView = convertView.findViewById(R.id.baseTextView);
            holder.freqView = convertView.findViewById(R.id.freqTextView);
            holder.leftView = convertView.findViewById(R.id.leftTextView);
            holder.rightView = convertView.findViewById(R.id.rightTextView);
            holder.typeView = convertView.findViewById(R.id.typeTextView);
            holder.imageView = convertView.findViewById(R.id.imageView);
            holder.rowLayout = convertView.findViewById(R.id.row);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        Preset preset = this.presets[position];
        // The trash icon carries the row position as its tag
        holder.imageView.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                Integer tag = (Integer)v.getTag();
                // Passes the preset's database id, not its row position: row 0 holding preset 7
                // asks to delete id 7.
                Generator.showDeleteDialog(presets[tag.intValue()].id, generator, listView, statusView);
            }
        });
        holder.imageView.setTag(Integer.valueOf(position));
        holder.nameView.setText("Name: " + preset.title);
        // A base of 200 shows as "Base: 200hz"; volumes show as, say, "L:50%".
        holder.baseView.setText("Base: " + String.valueOf(preset.baseFrequency) + "hz");
        holder.freqView.setText("Wave: " + String.valueOf(preset.binauralFrequency) + "hz");
        holder.leftView.setText("L:" + String.valueOf(preset.leftVolume) + "%");
        holder.rightView.setText("R:" + String.valueOf(preset.rightVolume) + "%");
        holder.typeView.setText("Type: " + preset.waveType);
        // Despite its name, this field receives the preset's database id.
        holder.position = preset.id;
        holder.imageView.setImageResource(R.drawable.trash_can);
        return convertView;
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
