/*
 * The constructor registers a touch listener and an ItemTouchHelper on the list. While a row is
 * dragged left, onChildDraw asks the subclass once per position for buttons, caches them in
 * buttonsBuffer and draws them in the gap. When the swipe completes, onSwiped keeps that
 * position's buttons as the active ones and rebinds the previously open row to close it. Later
 * touches inside the open row reach the gesture detector, which hits the buttons' last drawn
 * areas; touches outside it queue the row for closing.
 */
package com.welmetix.welmetix.internal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Swiping a row left slides it over the buttons from instantiateUnderlayButton, drawn under the
 * row, and leaves it open. A tap on a revealed button calls its listener with the row's adapter
 * position; a touch on any other row closes the open one. Attaches itself to the RecyclerView.
 */
public abstract class SwipeUnderlayHelper extends ItemTouchHelper.SimpleCallback {

    /**
     * Width of one button in dp, turned into pixels in the constructor.
     */
    private static final int BUTTON_WIDTH_DP = 80;

    private RecyclerView recyclerView;
    private GestureDetector gestureDetector;
    private int buttonWidth;
    /**
     * Adapter position of the open row, or a negative value when no row is open.
     */
    private int swipedPos = -1;
    /**
     * Buttons of the open row, the only ones that taps are checked against.
     */
    private List<UnderlayButton> buttons = new ArrayList<>();
    /**
     * Buttons built during a drag, keyed by adapter position; cleared when a swipe completes or a
     * button is tapped.
     */
    private Map<Integer, List<UnderlayButton>> buttonsBuffer = new HashMap<>();
    /**
     * Positions waiting to be rebound, which slides them back to closed.
     */
    private Queue<Integer> recoverQueue = new LinkedList<>();

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps are tested against each button's area from its last draw, and the first hit
            // wins.
            for (UnderlayButton button : buttons) {
                if (button.onClick(e.getX(), e.getY())) {
                    // The row may be gone now, so the open position and the buttons are dropped.
                    swipedPos = -1;
                    buttons = new ArrayList<>();
                    buttonsBuffer.clear();
                    break;
                }
            }
            // The return value does not matter: onInterceptTouchEvent ignores the detector's
            // result and never consumes events.
            return true;
        }
    };

    // Sees every touch on the list, also those a row's own click listener takes, and never
    // consumes one.
    private RecyclerView.OnItemTouchListener onTouchListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // With no open row, the touch passes through untouched.
            if (swipedPos < 0) return false;
            // This is null when the open row is scrolled off screen, and then nothing is done.
            RecyclerView.ViewHolder swipedViewHolder = recyclerView.findViewHolderForAdapterPosition(swipedPos);
            if (swipedViewHolder == null) return false;
            View swipedItem = swipedViewHolder.itemView;
            int action = e.getAction();
            // Other actions, such as cancel, are ignored.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
                // Only the vertical position is compared, so any touch within the open row's
                // height band counts as inside.
                if (e.getY() >= swipedItem.getTop() && e.getY() <= swipedItem.getBottom()) {
                    gestureDetector.onTouchEvent(e);
                } else {
                    // Touching another row queues the open one for rebinding, which closes it.
                    recoverQueue.add(swipedPos);
                    swipedPos = -1;
                    recoverSwipedItem();
                }
            }
            // Returning false lets the list and its rows handle every touch as usual.
            return false;
        }
    };

    public SwipeUnderlayHelper(Context context, RecyclerView recyclerView) {
        // No drag directions are enabled, and the only swipe is to the left.
        super(0, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        // Rounds dp to pixels: at density 2.0, 80 × 2 + 0.5 = 160.5, which gives 160 px.
        this.buttonWidth = (int) (BUTTON_WIDTH_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        this.gestureDetector = new GestureDetector(context, gestureListener);
        this.recyclerView.addOnItemTouchListener(onTouchListener);
        // Attaching makes ItemTouchHelper call onSwiped and onChildDraw on this object.
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    /**
     * Called once per position during a drag to fill the empty list with that row's buttons, which
     * are drawn from the right edge leftwards in list order.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Dragging to reorder is disabled, so no move is accepted.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        // A different row that was open before is queued for closing. A -1 is also queued but is
        // skipped by recoverSwipedItem.
        if (swipedPos != pos) {
            recoverQueue.add(swipedPos);
        }
        swipedPos = pos;
        // Takes the buttons built for this row while it was dragged, or none if the row was never
        // drawn with buttons.
        if (buttonsBuffer.containsKey(pos)) {
            buttons = buttonsBuffer.get(pos);
        } else {
            buttons = new ArrayList<>();
        }
        // Cached buttons of other rows are dropped, and the next drag builds them again.
        buttonsBuffer.clear();
        // Closes the queued rows now. The newly opened row is not in the queue and stays open.
        recoverSwipedItem();
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAdapterPosition();
        float translationX = dX;
        View itemView = viewHolder.itemView;
        // A row without an adapter position, such as one being removed, is not drawn and clears
        // the open position.
        if (pos < 0) {
            swipedPos = pos;
            return;
        }
        // Buttons are drawn only for a left swipe on a laid-out row; the superclass draws other
        // states unchanged.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0 && itemView.getWidth() > 0) {
            // Buttons are built once per position and reused on every frame of the drag.
            List<UnderlayButton> buffer = buttonsBuffer.get(pos);
            if (buffer == null) {
                buffer = new ArrayList<>();
                instantiateUnderlayButton(viewHolder, buffer);
                buttonsBuffer.put(pos, buffer);
            }
            // A full swipe moves the row only as far as the buttons are wide.
            translationX = dX * buffer.size() * buttonWidth / itemView.getWidth();
            // For example, with 2 buttons of 160 px on a 1080 px row, a full swipe of dX = -1080
            // gives -1080 × 2 × 160 / 1080 = -320, which exposes exactly both buttons.
            drawButtons(c, itemView, buffer, pos, translationX);
        }
        // The superclass moves the row by the scaled amount, not by the raw finger distance.
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    // Rebinding a row makes ItemTouchHelper drop its swipe and slide it back.
    private synchronized void recoverSwipedItem() {
        // Drains the whole queue; positions of -1 or beyond the current item count are skipped.
        while (!recoverQueue.isEmpty()) {
            int pos = recoverQueue.poll();
            if (pos > -1 && recyclerView.getAdapter() != null && pos < recyclerView.getAdapter().getItemCount()) {
                recyclerView.getAdapter().notifyItemChanged(pos);
            }
        }
    }

    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> buffer, int pos, float dX) {
        // With no buttons, nothing is drawn and no click area is set.
        if (buffer.isEmpty()) return;
        float right = itemView.getRight();
        // Each button gets an equal share of the exposed width; in the example above, 320 / 2 =
        // 160 px each.
        float dButtonWidth = (-1) * dX / buffer.size();
        // The first button in the list sits at the row's right edge, and the next ones go to its
        // left.
        for (UnderlayButton button : buffer) {
            float left = right - dButtonWidth;
            button.onDraw(c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), pos);
            right = left;
        }
    }

    /**
     * Receives the adapter position of the row whose button was tapped.
     */
    public interface UnderlayClickListener {
        void onClick(int pos);
    }

    /**
     * A button drawn under a swiped row: its colour fills its area, with its image centred, or its
     * text when the image id is 0 or cannot be loaded.
     */
    public static class UnderlayButton {
        private String text;
        private int imageResId;
        private int color;
        /**
         * Row position from the last draw, passed to the listener on a tap.
         */
        private int pos;
        /**
         * Area of the last draw, in the list's coordinates. It is null until the first draw, and
         * until then taps cannot hit the button.
         */
        private RectF clickRegion;
        private UnderlayClickListener clickListener;
        private Resources resources;

        public UnderlayButton(String text, int imageResId, int color, UnderlayClickListener clickListener, Resources resources) {
            this.text = text;
            this.imageResId = imageResId;
            this.color = color;
            this.clickListener = clickListener;
            this.resources = resources;
        }

        /**
         * Package-private, so only the enclosing helper dispatches taps.
         */
        boolean onClick(float x, float y) {
            if (clickRegion != null && clickRegion.contains(x, y)) {
                clickListener.onClick(pos);
                return true;
            }
            return false;
        }

        void onDraw(Canvas c, RectF rect, int pos) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            c.drawRect(rect, p);

            Drawable image = null;
            if (imageResId != 0) {
                try {
                    // A missing resource is logged, and the text is drawn instead.
                    image = resources.getDrawable(imageResId);
                } catch (Resources.NotFoundException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SUH", "Error1 = " + e, 0);
                }
            }
            if (image != null) {
                // The image is at most half the button's shorter side and is never scaled above
                // its intrinsic size. In a 160 × 120 px area, a 48 px icon stays 48 and a 96 px
                // icon becomes 60.
                float maxSize = Math.min(rect.width(), rect.height()) / 2;
                int intrinsic = Math.max(image.getIntrinsicWidth(), image.getIntrinsicHeight());
                // A drawable with no intrinsic size, which reports 0 or less, is drawn at maxSize.
                int size = (int) (intrinsic > 0 ? Math.min(maxSize, intrinsic) : maxSize);
                int cx = (int) rect.centerX();
                int cy = (int) rect.centerY();
                image.setBounds(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
                image.draw(c);
            } else if (text != null) {
                p.setColor(Color.WHITE);
                // The text is 14 sp, scaled with the user's font size setting.
                p.setTextSize(14 * resources.getDisplayMetrics().scaledDensity);
                p.setTextAlign(Paint.Align.CENTER);
                // Shifting by half of descent plus ascent centres the text vertically on the
                // area's middle.
                c.drawText(text, rect.centerX(), rect.centerY() - (p.descent() + p.ascent()) / 2, p);
            }

            // Recording the area and position on each draw keeps taps matched to where the button
            // was last shown.
            clickRegion = rect;
            this.pos = pos;
        }
    }
}
