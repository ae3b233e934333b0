/*
 * Keeps one invisible edit field over the selected crossword cell and turns keyboard input into
 * cell contents. activateKeyboardForCell stores the cell, picks the direction and word, finds the
 * next cell to jump to and an optional direction-switch arrow, asks CrosswordController to
 * highlight, then moves the field and shows the keyboard after a delay. onTextChanged writes a
 * typed character and advances to mNextCell, or on deletion clears the cell or steps back, by
 * calling activateKeyboardForCell again. setupCurrentScroll supplies the offsets used when placing
 * the field, and setupPage supplies the page indices that uiEvent compares against.
 */
package com.obnomex.pdf.crossword;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.puzzle.PuzzleSpec;

public class CellInputController implements TextWatcher, EventListener {
	
	private ViewGroup mParentViewGroup;
	private CellEditText mEdit;
	private FrameLayout.LayoutParams mEditLp;
	private PuzzleSpec.Cell mCurrCell;
	private PuzzleSpec.Cell[] mCurrWord;
	/**
	 * mCurrChangeDirectionArrow is the direction offered as a switch; it is set only when
	 * activation chose a direction and the neighbour checks passed.
	 */
	private PuzzleSpec.Direction mCurrDirection, mCurrChangeDirectionArrow = null;
	private float mCurrParentScrollX, mCurrParentScrollY;
	private int[] mRawPageIdx;
	private CrosswordController.PageInfo mIPage;
	/**
	 * Cell that input moves to after a character is typed; null means typing ends input.
	 */
	private PuzzleSpec.Cell mNextCell;
	
	/**
	 * Builds a 100x100 field at the top-left, adds it to the parent, listens to its text and
	 * subscribes to page-load events.
	 */
	public CellInputController(ViewGroup parentViewGroup){
		mParentViewGroup = parentViewGroup;
		mEditLp = new FrameLayout.LayoutParams(100, 100, Gravity.TOP | Gravity.LEFT);
		
		mEdit = new CellEditText(parentViewGroup.getContext());
		mEdit.setGravity(Gravity.BOTTOM);
		mEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		mEdit.setLayoutParams(mEditLp);
		mEdit.setFocusable(true);
		mEdit.setFocusableInTouchMode(true);
		mParentViewGroup.addView(mEdit);
		
		mEdit.addTextChangedListener(this);
		EventPoster.register("interactiveObjsLoadedForPage", this);
	}
	
	/**
	 * When direction is false, as in the calls from onTextChanged, the previous mCurrDirection and
	 * mCurrWord are kept and the arrow is cleared, so typing keeps moving the same way.
	 */
	public void activateKeyboardForCell(final PuzzleSpec.Cell cell, boolean direction, PuzzleSpec.Direction defaultDirection){
		// With the vertical arrow shown, tapping the cell below is taken as choosing the arrow:
		// the current cell is reactivated as vertical instead of moving.
		if(direction && mCurrCell != null && cell == mCurrCell.getDownCell() && mCurrChangeDirectionArrow == PuzzleSpec.Direction.VERTICAL){
			activateKeyboardForCell(mCurrCell, direction, PuzzleSpec.Direction.VERTICAL);
			return;
		}
		if(direction && mCurrCell != null && cell == mCurrCell.getRightCell() && mCurrChangeDirectionArrow == PuzzleSpec.Direction.HORIZONTAL){
			activateKeyboardForCell(mCurrCell, direction, PuzzleSpec.Direction.HORIZONTAL);
			return;
		}
			
		
		mCurrCell = cell;
		
		PuzzleSpec.Direction dir = null;
		
		if(direction){
			// No requested direction means the cell's own inferDirection decides.
			if(defaultDirection == null){
				dir = cell.inferDirection();
			}else{
				dir = defaultDirection;
			}
			mCurrDirection = dir;
			if(mCurrDirection == PuzzleSpec.Direction.HORIZONTAL){
				mCurrWord = mCurrCell.horizontalWord();
				mCurrCell.setDirection(mCurrDirection);
			}else if(mCurrDirection == PuzzleSpec.Direction.VERTICAL){
				mCurrWord = mCurrCell.verticalWord();
				mCurrCell.setDirection(mCurrDirection);
			}else{
				mCurrWord = null;
				mCurrCell.setDirection(null);
			}
			
			// offer switching to the other direction only when the right and lower
			// neighbours are empty and both words are longer than two cells
			if(
					(
							(
									!mCurrCell.isUpBlack() && !mCurrCell.isLeftBlack()
							)
							||
							(
									(mCurrCell.isLeftBlack() && mCurrCell.getLeftCell().isEmpty())
									&&
									(mCurrCell.isUpBlack() && mCurrCell.getUpCell().isEmpty())
							)
							||
							(
									(mCurrCell.isLeftBlack() && mCurrCell.getLeftCell().hasContent())
									&&
									(mCurrCell.isUpBlack() && mCurrCell.getUpCell().hasContent())
							)
					)
					&&
					(
							mCurrCell.isRightBlack() && mCurrCell.getRightCell().isEmpty()
					)
					&&
					(
							mCurrCell.isDownBlack() && mCurrCell.getDownCell().isEmpty()
					)
					&&
					(
							mCurrCell.horizontalWord().length > 2 && mCurrCell.verticalWord().length > 2
					)
			){
				// The offered switch is the opposite of the chosen direction, or null when there
				// is none.
				mCurrChangeDirectionArrow = mCurrDirection == PuzzleSpec.Direction.HORIZONTAL ? 
									PuzzleSpec.Direction.VERTICAL
									:
									 (mCurrDirection == PuzzleSpec.Direction.VERTICAL ?
											 PuzzleSpec.Direction.HORIZONTAL
											 : 
											 null);
			}else{
				mCurrChangeDirectionArrow = null;
			}
		}else{
			mCurrChangeDirectionArrow = null;
		}
		
		// Walks right or down from the current cell, skipping kind 3 cells that already hold
		// content; for example, a filled kind 3 cell next door followed by an empty one makes that
		// empty one the next cell.
		if(mCurrCell != null){
			if(mCurrDirection == PuzzleSpec.Direction.HORIZONTAL){
				mNextCell = mCurrCell.isRightBlack() ? mCurrCell.getRightCell() : null;
				while(mNextCell != null && mNextCell.getKind() == 3 && mNextCell.hasContent()){
					mNextCell = mNextCell.isRightBlack() ? mNextCell.getRightCell() : null;
				}
			}
			if(mCurrDirection == PuzzleSpec.Direction.VERTICAL){
				mNextCell = mCurrCell.isDownBlack() ? mCurrCell.getDownCell() : null;
				while(mNextCell != null && mNextCell.getKind() == 3 && mNextCell.hasContent()){
					mNextCell = mNextCell.isDownBlack() ? mNextCell.getDownCell() : null;
				}
			}
		}
		
		PuzzleSpec.Direction change = mCurrChangeDirectionArrow;
		
		CrosswordController.getInstance().highlightCell(mCurrCell, change);
		
		// Detached while the cell's existing content is appended, so this text is not handled as
		// typing and does not overwrite or advance.
		mEdit.removeTextChangedListener(this);
		if(cell.getContent() != null){
			mEdit.append(cell.getContent());
		}
		mEdit.addTextChangedListener(this);
		
		
		// The field sits at the cell's scaled top-left shifted by the stored scroll offsets.
		mEditLp.setMargins(Math.round(mCurrCell.scaledLeft() + mCurrParentScrollX), 
				Math.round(mCurrCell.scaledTop() + mCurrParentScrollY), 
						0, 
						0);
		mEditLp.width = mCurrCell.scaledRight() - mCurrCell.scaledLeft();
		
		// Height is twice the cell height but capped by the space below the field: cell height 40,
		// parent 1000, top margin 950 gives min(80, 50) = 50.
		int h = mParentViewGroup.getHeight() - mEditLp.topMargin;
		mEditLp.height = Math.min(mCurrCell.scaledHeight() * 2, h);
		
		mEdit.setLayoutParams(mEditLp);
		
		// Focus and keyboard wait 200 ms; the null check skips them if input was ended meanwhile,
		// and with adjust-resize the parent scrolls to the cell after a further 500 ms.
		mEdit.postDelayed(new Runnable(){

			@Override
			public void run() {
				if(mCurrCell == null)
					return;
				mEdit.requestFocus();
				mEdit.performClick();
				PdfReaderActivity.get().showKeyboard(mEdit);
				if(PdfReaderActivity.get().windowSoftInputAdjustResize() && mCurrCell != null){
					mParentViewGroup.postInvalidate();
					mEdit.postDelayed(new Runnable(){
						@Override
						public void run() {
							if(mCurrCell != null && mParentViewGroup != null){
								mParentViewGroup.scrollTo(mCurrCell.scaledLeft(), mCurrCell.scaledTop());
							}
						}
					}, 500);
				}
			}
			
		}, 200);
	}
	
	/**
	 * Ends input and removes the highlight; mCurrWord and the arrow keep their values until the
	 * next activation.
	 */
	public void deactivateKeyboardForCell(){
		PdfReaderActivity.get().hideKeyboard(mEdit);
		mCurrCell = null;
		mCurrDirection = null;
		mNextCell = null;
		CrosswordController.getInstance().highlightCell(null, null);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(mCurrCell == null)
			return;
		
		// A positive count means characters were inserted; only the last character of the whole
		// text is kept, upper-cased.
		if(count > 0){
			
			String str = String.valueOf(s.charAt(s.length() - 1)).toUpperCase();
			mCurrCell.setContent(str);
			
			if(mNextCell == null){
				deactivateKeyboardForCell();
			}else{
				activateKeyboardForCell(mNextCell, false, null);
			}
			mParentViewGroup.postInvalidate();
			
		}else{
			
			// Deleting on an empty cell steps back left or up by the cell's direction, clears that
			// cell and moves there; with no such cell, guessDirection is tried and the step
			// repeated, and input ends if it still finds none.
			if(mCurrCell.isEmpty()){
				PuzzleSpec.Cell cell = null;
				
				if(mCurrCell.getDirection() == PuzzleSpec.Direction.HORIZONTAL){
					cell = mCurrCell.getLeftCell();
				}
				else if(mCurrCell.getDirection() == PuzzleSpec.Direction.VERTICAL){
					cell = mCurrCell.getUpCell();
				}
				
				if(cell == null){
					
					if(mCurrCell.guessDirection() != null){
						

						if(mCurrCell.getDirection() == PuzzleSpec.Direction.HORIZONTAL){
							cell = mCurrCell.getLeftCell();
						}
						else if(mCurrCell.getDirection() == PuzzleSpec.Direction.VERTICAL){
							cell = mCurrCell.getUpCell();
						}
					
						if(cell == null){
							deactivateKeyboardForCell();
						}else{
							cell.setContent(null);
							activateKeyboardForCell(cell, false, null);
						}
						
					}else{
						deactivateKeyboardForCell();
					}
					
				}else{
					cell.setContent(null);
					activateKeyboardForCell(cell, false, null);
				}
					
			}else{
				// Deleting on a filled cell just clears it and stays on it.
				mCurrCell.guessDirection();
				mCurrCell.setContent(null);
			}
			
		}
		
		mParentViewGroup.postInvalidate();
	}
	
	/**
	 * Offsets are used only by the next activateKeyboardForCell when it sets the field's margins.
	 */
	public void setupCurrentScroll(float sx, float sy){
		mCurrParentScrollX = sx;
		mCurrParentScrollY = sy;
	}
	
	public void setupPage(int[] rawPageIdx){
		mRawPageIdx = rawPageIdx;
	}

	@Override
	public boolean uiEvent(String type, Object data) {
		if(type.equals("interactiveObjsLoadedForPage")){
			mIPage = (CrosswordController.PageInfo) data;
			if(
					mIPage.pageIndex == mRawPageIdx[0] ||
					(mRawPageIdx.length == 1 ? false : mIPage.pageIndex == mRawPageIdx[1])
			){
				mParentViewGroup.postInvalidate();
			}
			return true;
		}
		return false;
	}

}
