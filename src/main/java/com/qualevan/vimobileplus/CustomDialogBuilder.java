/*
 * Builds AlertDialogs whose whole body is one inflated layout, which the constructor hands to the
 * base builder with setView. The title, message, icon, divider, custom panel, plain item list and
 * single-choice list all live inside that view. The setters write straight into its child views,
 * and create() or show() later hide the title or message panel when its text is still empty. The
 * built dialog is kept in mDialog, which the item click handlers read when tapped to report to
 * listeners and to dismiss.
 */
package com.qualevan.vimobileplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class CustomDialogBuilder extends AlertDialog.Builder {

    /**
     * Root of the inflated layout; every other view field is looked up inside it.
     */
    private View mDialogView;
    private TextView mTitle;
    private TextView mMessage;
    private ImageView mIcon;
    private View mDivider;

    private FrameLayout mCustom;

    /**
     * Assigned only by create() and show(); item listeners receive it as their DialogInterface.
     */
    private AlertDialog mDialog;

    public CustomDialogBuilder(final Context context) {
        super(context);
        mDialogView = View.inflate(context, R.layout.custom_dialog_layout, null);
        setView(mDialogView);
        // Must follow the inflate, since every lookup searches mDialogView.
        initializeViews();
    }

    public View getDialogView() {
        return mDialogView;
    }

    private void initializeViews() {
        mTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
        mMessage = (TextView) mDialogView.findViewById(R.id.message);
        mIcon = (ImageView) mDialogView.findViewById(R.id.icon);
        mDivider = mDialogView.findViewById(R.id.titleDivider);
        mCustom = (FrameLayout) mDialogView.findViewById(R.id.customPanel);

    }

    public CustomDialogBuilder setDividerColor(String color) {
        // Color.parseColor accepts forms such as "#RRGGBB" or a color name and throws
        // IllegalArgumentException for text it cannot parse.
        mDivider.setBackgroundColor(Color.parseColor(color));
        return this;
    }

    /**
     * The title goes into the layout's own title view, not the base builder's, so create() and
     * show() can hide topPanel when it stays empty.
     */
    public CustomDialogBuilder setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    public CustomDialogBuilder setTitleColor(String color) {
        mTitle.setTextColor(Color.parseColor(color));
        return this;
    }

    public CustomDialogBuilder setMessage(int resId) {
        mMessage.setText(resId);
        return this;
    }

    public CustomDialogBuilder setMessage(CharSequence message) {
        mMessage.setText(message);
        return this;
    }

    /**
     * Makes the icon view visible before setting the image from the resource.
     */
    public CustomDialogBuilder setIcon(int resId) {
        mIcon.setVisibility(View.VISIBLE);
        mIcon.setImageResource(resId);
        return this;
    }

    public CustomDialogBuilder setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }

    /**
     * Each call appends another inflated view to the custom panel and makes the panel visible.
     */
    public CustomDialogBuilder setCustomView(int resId, Context context) {
        View customView = View.inflate(context, resId, null);
        mCustom.setVisibility(View.VISIBLE);
        mCustom.addView(customView);
        return this;
    }

    public CustomDialogBuilder setItems(int items, final DialogInterface.OnClickListener listener) {
        return setItems(getContext().getResources().getTextArray(items), listener);
    }

    public CustomDialogBuilder setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
        // A null disabledItems leaves every item enabled; the cast holds because the
        // three-argument overload returns this.
        return (CustomDialogBuilder) setItems(items, null, listener);
    }

    // Items whose indices are listed in disabledItems are shown disabled
    public AlertDialog.Builder setItems(int items, int[] disabledItems, final  DialogInterface.OnClickListener listener)
    {
        return setItems(getContext().getResources().getTextArray(items), disabledItems, listener);
    }
    
    public AlertDialog.Builder setItems(CharSequence[] items, int[] disabledItems, final  DialogInterface.OnClickListener listener)
    {
        // Rows are appended to items_list in array order, each row getting its own click handler.
        LinearLayout items_list = (LinearLayout) mDialogView.findViewById(R.id.items_list);
        for (int i = 0; i < items.length; i ++)
        {
            TextView item = inflateItem(items[i].toString());
            View divider = inflateDivider();

            if(disabledItems != null){
                boolean enabled = isEnabled(i, disabledItems);
                // Indices listed in disabledItems are disabled and drawn grey. A null array leaves
                // every item enabled.
                item.setEnabled(enabled);
                if(enabled == false) item.setTextColor(Color.GRAY);
            }
            
            items_list.addView(item);
            // Dividers go only between rows: three items give item, divider, item, divider, item.
            if (((i + 1) != items.length)) items_list.addView(divider);
            if (listener != null)
            {
                // Copies the loop index into a final local so the anonymous listener can capture
                // it.
                final int index = i;
                item.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The listener gets the built dialog and the row index, then the dialog is
                        // dismissed, so any tap on an item closes it.
                        listener.onClick(mDialog, index);
                        mDialog.dismiss();
                    }
                });
            }
        }
        return this;
    }

    @Override
    public AlertDialog.Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem,
            final DialogInterface.OnClickListener listener) {
        // Uses the layout's own ListView rather than the base builder's list; the array, resource
        // and cursor overloads wrap their data in an adapter and end here.
        ListView listView = (ListView) mDialogView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // checkedItem becomes the initial selection. Clicks report the position to the listener
        // but leave the dialog open.
        listView.setItemChecked(checkedItem, true);
        if (listener != null)
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    listener.onClick(mDialog, i);
                }
            });
        return this;
    }

    @Override
    public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
            final DialogInterface.OnClickListener listener) {
        // Each entry is shown in text1 of the framework's single-choice row layout.
        ArrayAdapter adapter = new ArrayAdapter(getContext(),
                android.R.layout.simple_list_item_single_choice, android.R.id.text1, items);
        return setSingleChoiceItems(adapter, checkedItem, listener);
    }

    @Override
    public AlertDialog.Builder setSingleChoiceItems(int itemsId, int checkedItem,
            final DialogInterface.OnClickListener listener) {
        return setSingleChoiceItems(getContext().getResources().getTextArray(itemsId),
                checkedItem, listener);
    }

    @Override
    public AlertDialog.Builder setSingleChoiceItems(Cursor cursor, int checkedItem,
            String labelColumn, final DialogInterface.OnClickListener listener) {
        // Shows labelColumn of each cursor row in text1 of the framework's single-choice row
        // layout.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(),
                android.R.layout.simple_list_item_single_choice, cursor, new String[]{labelColumn},
                new int[]{android.R.id.text1});
        return setSingleChoiceItems(adapter, checkedItem, listener);
    }
    
    // Returns false if index is one of the disabled item indices in array
    public boolean isEnabled(int index, int[] array){
        // Linear scan: index 2 with {0, 2} returns false, index 1 returns true, and a null array
        // returns true.
        if(array != null){
            for(int i = 0; i < array.length; i++){
                if(index == array[i]){
                    return false;
                }
            }
        }
        return true;
    }
    
    private TextView inflateItem(String text)
    {
        TextView item = (TextView) View.inflate(getContext(), R.layout.custom_dialog_item_layout,
                null);
        TextView t = (TextView) item.findViewById(R.id.item_text);
        t.setText(text);
        // Greys the row while pressed and clears it on release, movement or cancel; returning
        // false lets the view's own click handling still run, which the item click listeners
        // depend on.
        item.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.setBackgroundColor(getContext().getResources().getColor(android.R.color.darker_gray));
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_MOVE
                        || event.getAction() == MotionEvent.ACTION_CANCEL)
                    v.setBackgroundColor(getContext().getResources().getColor(
                            android.R.color.transparent));
                return false;
            }
        });
        return item;
    }

    private View inflateDivider()
    {
        View view = View.inflate(getContext(), R.layout.custom_dialog_items_divider, null);
        return view;
    }
    @Override
    public AlertDialog show() {
        // An empty title hides the whole top panel and an empty message hides the content panel,
        // so unused areas take no space.
        if (mTitle.getText().equals(""))
            mDialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
        if (mMessage.getText().equals(""))
            mDialogView.findViewById(R.id.contentPanel).setVisibility(View.GONE);

        // Kept so the item click handlers can pass on and dismiss this dialog.
        mDialog = super.show();
        return mDialog;
    }

    @Override
    public AlertDialog create() {
        // Same hiding as show(), so a dialog built by create() looks the same.
        if (mTitle.getText().equals(""))
            mDialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
        if (mMessage.getText().equals(""))
            mDialogView.findViewById(R.id.contentPanel).setVisibility(View.GONE);

        mDialog = super.create();
        return mDialog;
    }

}
