/*
 * setAdapter wraps a StickyGridHeadersSimpleAdapter in Sections, whose cell list gives each grid
 * position a kind and an adapter position. Any other adapter goes to GridView unwrapped, and then
 * every position counts as an item. The click wrappers and the Sections adapter methods look
 * positions up in that list, which is rebuilt when the wrapped adapter reports a change. Blank
 * cells copy the height of the row's first view, which getView records, and header cells measure
 * their header at the grid's inner width, which onMeasure records.
 */
package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for StickyGridHeaders' grid (TonicArtos, not served by any registry): a GridView that puts a
 * full-width header row before each run of items with the same header id, fills the rest of a section's
 * last row with blank cells, and gives item click listeners the adapter's own position. The headers
 * scroll with the grid (they do not stick at the top).
 */
public class StickyGridHeadersGridView extends GridView {
    private static final int ITEM = 0, HEADER = 1, FILLER = 2;
    private int mColumns; // no initializer: GridView's constructor sets it through setNumColumns
    private int mWidth;
    private Sections mSections;

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    @Override
    public void setNumColumns(int numColumns) {
        mColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mSections = adapter instanceof StickyGridHeadersSimpleAdapter ? new Sections((StickyGridHeadersSimpleAdapter) adapter) : null;
        super.setAdapter(mSections != null ? mSections : adapter);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        // Taps on header and blank cells reach no listener, and this stub offers no separate
        // listener for header clicks.
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isItem(position)) {
                    listener.onItemClick(parent, view, adapterPosition(position), id);
                }
            }
        });
    }

    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(listener == null ? null : new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return isItem(position) && listener.onItemLongClick(parent, view, adapterPosition(position), id);
            }
        });
    }

    private boolean isItem(int position) {
        return mSections == null || mSections.cells.get(position)[0] == ITEM;
    }

    private int adapterPosition(int position) {
        return mSections == null ? position : mSections.cells.get(position)[1];
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** The grid's cells: {kind, adapter position}, rebuilt whenever the wrapped adapter changes. */
    private class Sections extends BaseAdapter {
        final StickyGridHeadersSimpleAdapter inner;
        final List<int[]> cells = new ArrayList<>();
        View rowStart;
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                build();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                build();
                notifyDataSetInvalidated();
            }
        };

        Sections(StickyGridHeadersSimpleAdapter inner) {
            this.inner = inner;
            build();
        }

        void build() {
            cells.clear();
            // AUTO_FIT, or any column count below one, lays the sections out as a single column
            // here, whatever number of columns GridView fits on screen.
            int columns = Math.max(1, mColumns), column = 0;
            for (int i = 0; i < inner.getCount(); i++) {
                if (i == 0 || inner.getHeaderId(i) != inner.getHeaderId(i - 1)) {
                    for (; column % columns != 0; column++) {
                        cells.add(new int[]{FILLER, i - 1});
                    }
                    cells.add(new int[]{HEADER, i});
                    for (column = 1; column < columns; column++) {
                        cells.add(new int[]{FILLER, i});
                    }
                    column = 0;
                }
                cells.add(new int[]{ITEM, i});
                column++;
            }
        }

        @Override
        public void registerDataSetObserver(DataSetObserver o) {
            super.registerDataSetObserver(o);
            inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver o) {
            super.unregisterDataSetObserver(o);
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public Object getItem(int position) {
            return cells.get(position)[0] == ITEM ? inner.getItem(cells.get(position)[1]) : null;
        }

        @Override
        public long getItemId(int position) {
            return cells.get(position)[0] == ITEM ? inner.getItemId(cells.get(position)[1]) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return cells.get(position)[0] == ITEM && inner.isEnabled(cells.get(position)[1]);
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int[] cell = cells.get(position);
            return cell[0] == ITEM ? inner.getItemViewType(cell[1]) : inner.getViewTypeCount() + cell[0] - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int[] cell = cells.get(position);
            View view;
            if (cell[0] == ITEM) {
                view = inner.getView(cell[1], convertView, parent);
            } else if (cell[0] == FILLER) {
                view = convertView != null ? convertView : new Filler(getContext());
                view.forceLayout();
            } else {
                HeaderCell header = convertView != null ? (HeaderCell) convertView : new HeaderCell(getContext());
                View old = header.getChildAt(0);
                View child = inner.getHeaderView(cell[1], old, header);
                if (child != old) {
                    header.removeAllViews();
                    header.addView(child);
                }
                view = header;
            }
            // the grid builds each row from its first cell on, so a row's blank cells can take its height
            if (position % Math.max(1, mColumns) == 0) {
                rowStart = view;
            }
            return view;
        }
    }

    /** A blank cell, as high as the first cell of its row. */
    private class Filler extends View {
        Filler(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View first = mSections.rowStart;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), first == null ? 0 : first.getMeasuredHeight());
        }
    }

    /** The first cell of a header row; its header is as wide as the grid and drawn across the row. */
    private class HeaderCell extends FrameLayout {
        HeaderCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View child = getChildAt(0);
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(mWidth, MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), child.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            View child = getChildAt(0);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }
}
