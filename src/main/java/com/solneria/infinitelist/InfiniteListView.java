/*
 * Wraps a ListView in a SwipeRefreshLayout and turns scrolling into load requests to an
 * InfiniteListAdapter. init inflates the layout, reads the styled attributes and installs a touch
 * listener. setAdapter installs the scroll, click and long-click listeners, so it must run before
 * the list is scrolled, clicked or pulled to refresh. The scroll and touch listeners share
 * prevLastVisibleItem, lastVisibleItem and lastTotalItemCount: scrolling records where the bottom
 * is, and an upward drag while already at the bottom asks for more rows again. The caller brackets
 * each load with startLoading and stopLoading, which show or hide a footer spinner and gate
 * further requests through loading.
 */
package com.solneria.infinitelist;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class InfiniteListView extends FrameLayout
{
    /*=========================================================== L I S T V I E W ===========================================================*/

    public InfiniteListAdapter infiniteListAdapter;

    public LinearLayout emptyView;
    private TextView emptyTextView;

    public SwipeRefreshLayout swipeRefreshLayout;
    public ListView listView;

    /**
     * True between startLoading and stopLoading. While it is set, neither the scroll listener nor
     * the touch listener requests another load.
     */
    private boolean loading = false;
    /**
     * When false, scrolling and dragging only track the position and never request a load.
     * clearList sets it to false.
     */
    public boolean hasMore = true;
    /**
     * Row count through the last visible row at the previous scroll event. Comparing it with
     * lastVisibleItem tells whether the bottom of the list moved forward.
     */
    private int prevLastVisibleItem = 0;
    /**
     * Set by the touch listener from the last finger movement and read only inside that listener.
     */
    private boolean isScrollingDown = false;
    /**
     * firstVisibleItem + visibleItemCount from the latest scroll event, so it equals
     * totalItemCount when the last row is on screen.
     */
    private int lastVisibleItem;
    /**
     * The totalItemCount seen together with lastVisibleItem. ListView's count includes footer
     * views, so the loading footer is counted while it is shown.
     */
    private int lastTotalItemCount = 0;

    /**
     * Footer row holding the spinner. It is inflated without a parent so it can be added and
     * removed as a footer again and again.
     */
    private View loadingView;
    public ProgressBar progressBar;
    /*=========================================================== L I S T V I E W ===========================================================*/

    public String firstContent;
    public String prevContent;
    public final int ITEM_COUNT_TO_LOAD = 25;
    public int itemOffset = 0;
    public boolean firstDownloadFinished = false;

    /*=================================================== C O N S T R U C T O R S ===========================================================*/

    public InfiniteListView(Context context)
    {
        super(context);
        init(context, null);
    }

    public InfiniteListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public InfiniteListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);

    }
    /*=================================================== C O N S T R U C T O R S ===========================================================*/

    private void init(Context context, AttributeSet attrs)
    {
        // Inflating with this as the root attaches the layout as the frame's child and returns
        // this, so the lookups below search the whole view tree.
        View mainLayout = inflate(context, R.layout.infinitelistview, this);

        loadingView = LayoutInflater.from(context).inflate(R.layout.item_loading, null, false);
        progressBar = (ProgressBar) loadingView.findViewById(R.id.progressbar);

        swipeRefreshLayout = (SwipeRefreshLayout) mainLayout.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is forwarded to the adapter. infiniteListAdapter is assigned only in
        // setAdapter, so that call must come before the first pull.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                infiniteListAdapter.onRefresh();
            }
        });

        listView = (ListView) mainLayout.findViewById(R.id.listView);
        listView.setFooterDividersEnabled(false);
        // Catches an upward drag at the bottom of a list that can no longer scroll, where onScroll
        // reports no new position. Returning false leaves normal scrolling and clicks to the
        // ListView.
        listView.setOnTouchListener(new OnTouchListener()
        {
            public float initialY;
            public float finalY;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (MotionEventCompat.getActionMasked(event))
                {
                    // There is no break here, so ACTION_DOWN also runs the ACTION_UP code with
                    // finalY equal to initialY, which sets isScrollingDown to false.
                    case MotionEvent.ACTION_DOWN:
                        initialY = event.getY();

                    case MotionEvent.ACTION_UP:
                        finalY = event.getY();

                        // A finger moving up by more than 30 pixels counts as scrolling down:
                        // initialY 500 with finalY 400 gives 500 > 430. A smaller move, such as
                        // 420 against 430, takes the first branch. Only a difference of exactly 30
                        // matches neither branch.
                        if(initialY<finalY+30)
                        {
                            isScrollingDown = false;
                        }
                        else if (initialY > finalY+30)
                        {
                            isScrollingDown = true;

                            // The load fires only if the last visible position did not advance and
                            // already covers every row, i.e. the list is pinned at the bottom, and
                            // more rows are left to load.
                            if (prevLastVisibleItem >= lastVisibleItem && lastVisibleItem >= lastTotalItemCount)
                            {
                                if (!loading && isScrollingDown && hasMore)
                                {
                                    infiniteListAdapter.onNewLoadRequired();
                                }
                            }
                        }

                        break;
                }

                return false;
            }
        });

        if (attrs != null)
        {
            // Load attributes
            final TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.InfiniteListView, 0, 0);

            try
            {
                // The defaults are a black refresh indicator, a visible scrollbar and visible
                // dividers. A hidden divider is done by setting its height to 0.
                int swipeRefreshLayoutColor = a.getColor(R.styleable.InfiniteListView_swipeRefreshIndicatorColor, context.getResources().getColor(android.R.color.black));
                swipeRefreshLayout.setColorSchemeColors(swipeRefreshLayoutColor);

                boolean isScrollbarVisible = a.getBoolean(R.styleable.InfiniteListView_scrollbarVisible, true);
                listView.setVerticalScrollBarEnabled(isScrollbarVisible);

                boolean isDividerVisible = a.getBoolean(R.styleable.InfiniteListView_dividerVisible, true);

                if (!isDividerVisible)
                {
                    listView.setDividerHeight(0);
                }
            }
            finally
            {
                // The TypedArray must be recycled once it has been read. The finally block does
                // this even if a lookup throws.
                a.recycle();
            }
        }

        emptyView = (LinearLayout) mainLayout.findViewById(android.R.id.empty);
        emptyTextView = (TextView) mainLayout.findViewById(R.id.empty_text_view);

        // ListView shows emptyView in place of the list while the adapter has no rows.
        listView.setEmptyView(emptyView);
    }

    public void setEmptyText(String text)
    {
        emptyTextView.setText(text);
    }

    /**
     * Stores the adapter for the other methods and listeners, then installs the listeners that
     * forward to it. Calling this again replaces both the adapter and the listeners.
     */
    public void setAdapter(final InfiniteListAdapter<Object> infiniteListAdapter)
    {
        this.infiniteListAdapter = infiniteListAdapter;

        listView.setAdapter(infiniteListAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Number of rows up to and including the last visible one: firstVisibleItem 10
                // with 15 rows visible gives 25.
                int total = firstVisibleItem + visibleItemCount;

                // onScroll fires often with unchanged values. Acting only when the bottom position
                // changes gives at most one request per new position.
                if (lastVisibleItem != total)
                {
                    lastVisibleItem = total;
                    lastTotalItemCount = totalItemCount;

                    // With nothing more to load, the position is still tracked, so a later
                    // hasMore(true) compares against the current position rather than a stale one.
                    if(!hasMore)
                    {
                        prevLastVisibleItem = lastVisibleItem;

                        return;
                    }

                    // A load is requested only when the last row, footer included, is on screen,
                    // no load is running and the bottom moved forward. With 25 rows, moving from
                    // 24 to 25 triggers a load, while moving back from 25 to 24 does not.
                    if (lastVisibleItem >= totalItemCount && !loading)
                    {
                        if (prevLastVisibleItem < lastVisibleItem)
                        {
                            InfiniteListView.this.infiniteListAdapter.onNewLoadRequired();
                        }
                    }

                    // This is updated after the check so the next event compares against this one.
                    prevLastVisibleItem = lastVisibleItem;
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                InfiniteListView.this.infiniteListAdapter.onItemClick(position, v);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Returning true consumes the long press, so no item click follows it.
                InfiniteListView.this.infiniteListAdapter.onItemLongClick(position);

                return true;
            }
        });
    }

    public void addNewItem(Object object)
    {
        infiniteListAdapter.addNewItem(listView, object);
    }

    public void addAll(List<? extends Object> list)
    {
        infiniteListAdapter.addAll(listView, list);
    }

    public void clearList()
    {
        // hasMore is cleared before the adapter empties the list, so no scroll event during or
        // after clearing can request a load. Call hasMore(true) to resume paging.
        hasMore = false;
        infiniteListAdapter.clearList(listView);
    }

    public void startLoading()
    {
        // Removing any existing footer first keeps at most one spinner footer in the list.
        if(listView.getFooterViewsCount()>0)
        {
            listView.removeFooterView(loadingView);
        }

        loading = true;

        // No footer is added while pull-to-refresh shows its own indicator. The adapter is
        // detached and reattached around addFooterView because older Android releases accept
        // footers only before setAdapter. The footer is added as not selectable.
        if(!swipeRefreshLayout.isRefreshing() && listView.getFooterViewsCount()==0)
        {
            listView.setAdapter(null);
            listView.addFooterView(loadingView, null, false);
            listView.setAdapter(infiniteListAdapter);

            // Scrolls to the last data row, at the adapter's count minus one, so the new footer
            // spinner comes into view.
            listView.setSelection(infiniteListAdapter.getCount()-1);
        }
    }

    public void stopLoading()
    {
        if(listView.getFooterViewsCount()>0)
        {
            listView.removeFooterView(loadingView);
        }

        // Ends both indicators, whichever one started the load, and clears loading so scrolling
        // may request the next page.
        swipeRefreshLayout.setRefreshing(false);
        loading = false;
    }

    /**
     * Callers report whether more pages exist. Passing false stops both onScroll and the touch
     * listener from requesting loads.
     */
    public void hasMore(boolean hasMore)
    {
        this.hasMore = hasMore;
    }
}
