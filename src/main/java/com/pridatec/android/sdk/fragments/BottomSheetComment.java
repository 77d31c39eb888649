/*
 * A bottom sheet lists the comments stored in the Firestore "Comments" collection for one piece of
 * content, picked by the "content_slug" argument, and lets the user post new comments and delete
 * existing ones. Once the view exists it binds the widgets, builds the list, asks the server for a
 * comment count for the heading, shows the content's title and image, and loads the newest page of
 * comments. Older pages load when the user drags to the end of the list. The last fetched document
 * serves as the cursor, and the isScrolling and isFetching flags gate each request. Creating or
 * deleting a comment changes the list, the shared count and the heading in place instead of
 * reloading them.
 */
package com.pridatec.android.sdk.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.firestore.AggregateQuery;
import com.google.firebase.firestore.AggregateQuerySnapshot;
import com.google.firebase.firestore.AggregateSource;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.adapters.CommentsAdapter;
import com.pridatec.android.sdk.callbacks.AdapterItemClickCallback;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.RecyclerViewItemDecorator;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Comment;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Passed to CommentsAdapter as its click callback, so a click on a comment row comes back through
 * onClicked and opens a delete confirmation.
 */
public class BottomSheetComment extends BottomSheetDialogFragment  implements AdapterItemClickCallback {

    private static final String TAG = "BottomSheetComment";
    private ImageView sendButton;
    /**
     * These three scroll figures are refreshed on every onScrolled call and compared there to
     * detect that the end of the list is in view.
     */
    private int totalItems;
    private int scrollOutItems;
    private int currentItems;
    private EditText mEditTextComment;
    private LinearLayout contentPreview;
    private TextView textInContext , headingText;
    private ImageView imageInContext;
    private ProgressBar progressBar;
    private TextView tvNoComments;
    /**
     * Starts from the server-side aggregate in setCommentsCount, then changes by one on each local
     * create or delete, so the heading updates without a new count query.
     */
    private long count = 0;
    private LinearLayout mLinearLayout;
    private FirebaseFirestore firebaseFirestore;
    private String slugInContext;
    /**
     * Becomes true once the first page returns at least one comment; a failed post then leaves the
     * list showing instead of the empty message.
     */
    private boolean hasDataOnScreen = false;
    private RecyclerView mRecyclerView;
    private CommentsAdapter adapter;
    /**
     * Page size for both page queries; a page of exactly this many results is taken as a sign that
     * more may exist, so a loading footer is added.
     */
    private final int PAGE_LIMIT = 10;
    /**
     * Becomes true when a drag starts while no fetch is running, and is cleared just before a
     * next-page load, so one drag triggers at most one request.
     */
    private Boolean isScrolling = false;
    /**
     * True from the start of a next-page request until its success or failure callback runs.
     */
    private Boolean isFetching = false;
    /**
     * Cursor for startAfter; it stays null until the first page returns results, and loadNextPage
     * does nothing while it is null.
     */
    private DocumentSnapshot lastResult;
    private AdapterItemClickCallback itemCallback;
    /**
     * Captured in onCreateDialog, which DialogFragment runs before onViewCreated, where this field
     * is read.
     */
    private BottomSheetDialog dialog;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * input comes through the arguments bundle (content_slug, content_title, content_image,
     * content_url).
     */
    public BottomSheetComment() {

    }

    /**
     * Writes one comment document and, once the write succeeds, adds the comment to the front of
     * the list, bumps the count and clears the input.
     */
    private void createComment() {
        progressBar.setVisibility(View.VISIBLE);
        tvNoComments.setVisibility(View.GONE);

        if(!mEditTextComment.getText().toString().isEmpty()) {
            // A random UUID is both the document ID and the identifier passed into the Comment,
            // together with the content's slug, which ties the comment to this content.
            String slug = UUID.randomUUID().toString();
            String creator = getName();

            Comment comment = new Comment(creator,mEditTextComment.getText().toString().trim() ,slug,slugInContext);

            firebaseFirestore.collection("Comments").document(slug).set(comment)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            LogUtils.d(TAG,"Comment creation success");
                            if(progressBar.getVisibility() == View.VISIBLE)
                                progressBar.setVisibility(View.GONE);

                            mEditTextComment.setText("");
                            if(tvNoComments.getVisibility() == View.VISIBLE)
                                tvNoComments.setVisibility(View.GONE);

                            // The count is raised locally instead of being queried again; for
                            // example, a heading of "Comments(4)" becomes "Comments(5)".
                            count = count + 1;
                            headingText.setText("Comments("+count+")");

                            // The new comment goes to adapter position 0, and scrolling to
                            // position 0 brings it into view.
                            adapter.addFeedToFront(comment);
                            mRecyclerView.getLayoutManager().smoothScrollToPosition(mRecyclerView, new RecyclerView.State(), 0);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // The write can finish after the fragment has been detached, and
                    // requireContext would throw then, so the handler returns early.
                    if (!isAdded())
                        return;
                    LogUtils.e(requireContext(),TAG,"Comment creation failed : Cause -> "+e.getMessage());
                    progressBar.setVisibility(View.GONE);

                    if(!hasDataOnScreen)
                        tvNoComments.setVisibility(View.VISIBLE);

                    Toast.makeText(requireContext(),  "Error occurred" , Toast.LENGTH_SHORT).show();
                    LogUtils.d(TAG,"Comment creation failed: Cause -> "+e.getMessage());
                }
            });
        }
    }

    /**
     * Deletes the comment document by its ID; only after the server confirms does it find that
     * row's adapter position, notify the removal and lower the count.
     */
    private void deleteComment(String contentId) {
        firebaseFirestore.collection("Comments").document(contentId).delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        LogUtils.d(TAG, "Comment deletion successful");
                        int position = adapter.findPositionUsingContentId(contentId);
                        adapter.notifyItemRemoved(position);
                        count = count - 1;
                        headingText.setText("Comments("+count+")");
                        // Once nothing is left in the adapter, the empty-state message comes back.
                        if(adapter.getItemCount() == 0)
                            tvNoComments.setVisibility(View.VISIBLE);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Same detached-fragment guard as in createComment; on failure the list and the
                // count stay unchanged.
                if (!isAdded())
                    return;
                LogUtils.e(requireContext(),TAG,"Comment deletion failed : Cause -> "+e.getMessage());
                LogUtils.d(TAG,"Comment deletion failed: Cause -> " + e.getMessage());
            }
        });
    }

    /**
     * Builds the author name from Pridatec's stored first and last names. A first name alone gives
     * just that name; an empty first name with a last name gives "Anonymous" followed by a space
     * and the last name; both empty gives "Anonymous".
     */
    private String getName(){
        String name = "";
        if(!Pridatec.getFirstName().isEmpty())
            name = name + Pridatec.getFirstName();
        else
            name = "Anonymous";

        if(!Pridatec.getLastName().isEmpty()) {
            name = name + " ";
            name = name + Pridatec.getLastName();
        }
        return name;
    }

    /**
     * Fetches up to PAGE_LIMIT comments for this slug, newest first by createdAt, and replaces the
     * adapter's contents with them.
     */
    private void loadFirstPage() {
        progressBar.setVisibility(View.VISIBLE);

        Query query = firebaseFirestore.collection("Comments").whereEqualTo("slug",  slugInContext)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(PAGE_LIMIT);

        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot documentSnapshots) {
                // An empty result and a failed fetch both end by hiding the spinner and showing
                // the no-comments message.
                if(documentSnapshots.isEmpty()) {
                    LogUtils.d(TAG,"onSuccess : List Empty");
                    progressBar.setVisibility(View.GONE);
                    tvNoComments.setVisibility(View.VISIBLE);
                }
                else {
                    progressBar.setVisibility(View.GONE);
                    tvNoComments.setVisibility(View.GONE);

                    List<Comment> list = documentSnapshots.toObjects(Comment.class);
                    LogUtils.d(TAG,"list --> "+list.size());
                    for(Comment comment : list){
                        LogUtils.d(TAG,"print -> "+comment.toString());
                    }

                    adapter.setFeeds(list);
                    hasDataOnScreen = true;

                    // A full page means more comments may follow
                    if(list.size() == PAGE_LIMIT)
                        adapter.addLoadingFooter();

                    // The last document of this page becomes the cursor from which loadNextPage
                    // continues.
                    lastResult = documentSnapshots.getDocuments().get((documentSnapshots.size() - 1));

                    mRecyclerView.scrollToPosition(0);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (!isAdded())
                    return;
                LogUtils.d(TAG,"onFailure : Unable to fetch comments : "+e.getMessage());
                LogUtils.e(requireContext(),TAG,"Error fetching comments");

                progressBar.setVisibility(View.GONE);
                tvNoComments.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fetches the next PAGE_LIMIT older comments after lastResult and appends them to the adapter.
     */
    private void loadNextPage(){

        if(lastResult != null) {
            // While this is set, the scroll listener does not set isScrolling, so a second request
            // cannot start before this one answers.
            isFetching = true;

            Query query = firebaseFirestore.collection("Comments").whereEqualTo("slug",slugInContext)
                    .orderBy("createdAt", Query.Direction.DESCENDING)
                    .startAfter(lastResult).limit(PAGE_LIMIT);

            query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot documentSnapshots) {
                    if (!documentSnapshots.isEmpty()) {
                        // The footer is removed before new rows are appended, so it is added back
                        // only at the end, and only for a full page. For example, a page of 10
                        // keeps paging open, while a page of 4 leaves no footer.
                        adapter.removeLoadingFooter();
                        List<Comment> list = documentSnapshots.toObjects(Comment.class);
                        if (!list.isEmpty()) {
                            adapter.addAll(list);
                            if(list.size() == PAGE_LIMIT)
                                adapter.addLoadingFooter();

                            // The cursor moves to the last document of the new page, so the next
                            // request starts after it.
                            lastResult = documentSnapshots.getDocuments().get((documentSnapshots.size() - 1));
                        }
                    } else {
                        // An empty page only removes the footer; the cursor stays where it was.
                        adapter.removeLoadingFooter();
                    }
                    isFetching = false;
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (!isAdded())
                        return;
                    // On failure the footer is removed and the fetch flag is cleared, so a later
                    // drag can try again from the same cursor.
                    adapter.removeLoadingFooter();
                    isFetching = false;
                    LogUtils.d(TAG,"onFailure : Unable to fetch more comments : "+e.getMessage());
                    LogUtils.e(requireContext(),TAG,"Error fetching more comments");
                }
            });
        }
    }


    /**
     * Shows the content's title and loads its image with Glide, using a spinning progress drawable
     * tinted with imageProgressBarColor as the placeholder until the image arrives.
     */
    private void setUpContent() {
        textInContext.setText(getArguments().getString("content_title"));
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(requireContext());
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.setColorFilter(ContextCompat.getColor(requireContext(),R.color.imageProgressBarColor), PorterDuff.Mode.SRC_IN);
        circularProgressDrawable.start();
        Glide.with(requireContext()).load(getArguments().getString("content_image"))
                .placeholder(circularProgressDrawable)
                .into(imageInContext);
    }


    @Override
    public void onCreate(@Nullable  Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull throws at creation if Pridatec has no FirebaseApp, rather than failing
        // later on first query.
        firebaseFirestore = FirebaseFirestore.getInstance(Objects.requireNonNull(Pridatec.getFirebaseApp()));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull  LayoutInflater inflater,
                             @Nullable  ViewGroup container,
                             @Nullable  Bundle savedInstanceState) {

        // The slug is read here because every query started from onViewCreated filters on it.
        slugInContext = getArguments().getString("content_slug");
        return inflater.inflate(R.layout.bottomsheet_comments, container, false);
    }

    @Override
    public void onViewCreated(@NonNull  View view, @Nullable  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The parent of the inflated view is the sheet container that BottomSheetBehavior
        // controls; setting it to expanded opens the full sheet instead of the peek height.
        View parent = (View) view.getParent();
        BottomSheetBehavior mBottomSheetBehavior = BottomSheetBehavior.from(parent);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        // A minimum height equal to the screen height keeps the sheet tall even with few comments,
        // and adjust-resize makes the window shrink so the keyboard does not cover the input.
        CoordinatorLayout coordinatorLayout = dialog.findViewById(R.id.bottomSheetLayout);
        coordinatorLayout.setMinimumHeight(Resources.getSystem().getDisplayMetrics().heightPixels);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if(mEditTextComment == null)
            mEditTextComment = view.findViewById(R.id.etWriteReply);

        if(mLinearLayout == null)
            mLinearLayout = view.findViewById(R.id.flSendReplybtn);

        if(contentPreview == null)
            contentPreview = view.findViewById(R.id.LLComment);

        if(progressBar == null)
            progressBar = view.findViewById(R.id.progressBarComments);

        if(sendButton == null)
            sendButton = view.findViewById(R.id.ivSendReplybtn);

        if(textInContext == null)
            textInContext = view.findViewById(R.id.tvComment);

        if(imageInContext == null)
            imageInContext = view.findViewById(R.id.ivComment);

        if(headingText == null)
            headingText = view.findViewById(R.id.tvCommentsHeading);

        if(tvNoComments == null)
            tvNoComments = view.findViewById(R.id.tvNoComments);

        if(mRecyclerView == null)
            mRecyclerView = view.findViewById(R.id.rvComments);

        // Tapping the content preview opens its "content_url" in a Chrome tab; any exception
        // becomes a toast and a log entry instead of a crash.
        contentPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ChromeTabUtils.getInstance(requireContext())
                            .open(v, getArguments().getString("content_url"), false);
                }
                catch (Exception e){
                    Toast.makeText(requireContext(), "Oops! Error processing this link" , Toast.LENGTH_SHORT).show();
                    LogUtils.e(requireContext(),TAG,e.getMessage(),"Error in showing the post in comments");
                }
            }
        });

        mEditTextComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button tint tracks whether the trimmed text is blank (warm grey) or not
                // (colorButtonNormal); the send handler reads this tint as its enable state.
                if(s.toString().trim().length()==0){
                    mLinearLayout.setBackgroundTintList(ColorStateList.valueOf(requireContext().getResources().getColor(R.color.warm_grey)));
                }else {
                    mLinearLayout.setBackgroundTintList(ColorStateList.valueOf(requireContext().getResources().getColor(R.color.colorButtonNormal)));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping the heading closes the sheet.
        headingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d(TAG, "layout clicked");
                // The send tint is only set while the input holds non-blank text
                if(mLinearLayout.getBackgroundTintList() == ColorStateList.valueOf(requireContext().getResources().getColor(R.color.colorButtonNormal)))
                    createComment();
            }
        });

        // The adapter must exist before loadFirstPage's callback fills it. The count query and the
        // first-page query then run at the same time and update the view independently.
        setUpRecyclerView();
        setCommentsCount();
        setUpContent();
        loadFirstPage();
    }

    /**
     * Asks Firestore for a server-computed count of comments with this slug and writes it to count
     * and the heading; if the query fails, the heading keeps its previous text.
     */
    private void setCommentsCount(){
        AggregateQuery countQuery = firebaseFirestore.collection("Comments").
                whereEqualTo("slug" , slugInContext).
                count();

        countQuery.get(AggregateSource.SERVER).addOnCompleteListener(new OnCompleteListener<AggregateQuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<AggregateQuerySnapshot> task) {
                if (task.isSuccessful()) {
                    AggregateQuerySnapshot snapshot = task.getResult();
                    count = snapshot.getCount();
                    headingText.setText("Comments("+count+")");
                }
            }
        });
    }


    private void setUpRecyclerView(){
        adapter = new CommentsAdapter(getContext(),this);

        // reverseLayout is true, so adapter position 0 (the newest comment) is drawn at the
        // bottom, and older comments appear as the user scrolls toward the top.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,true);
        mRecyclerView.setLayoutManager(layoutManager);
        // Adds a RecyclerViewItemDecorator built with 10 to the list, then attaches the adapter.
        RecyclerViewItemDecorator decoration = new RecyclerViewItemDecorator(10);

        mRecyclerView.addItemDecoration(decoration);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only a drag starts the paging gate, and not while a fetch is running.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && !isFetching)
                    isScrolling = true;

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // For example, 5 rows on screen, first visible position 15 and 20 items in the
                // adapter give 5 + 15 = 20, which triggers a load. A loading footer counts as an
                // item here.
                currentItems = layoutManager.getChildCount();
                totalItems = layoutManager.getItemCount();
                scrollOutItems = layoutManager.findFirstVisibleItemPosition();

                // Load the next page once the last item comes into view
                if (isScrolling && ((currentItems + scrollOutItems) == totalItems)) {
                    // Clearing the flag first means further onScrolled calls do nothing until the
                    // next drag.
                    isScrolling = false;
                    loadNextPage();
                }
            }
        });
    }

    /**
     * The adapter passes the ID of the clicked comment, and deletion waits for the user to
     * confirm.
     */
    @Override
    public void onClicked(String contentId) {
        showDeleteConfirmationDialog(contentId);
    }

    /**
     * The dialog cannot be cancelled by tapping outside or pressing back, so only Yes or No closes
     * it. Yes starts the delete at once, and there is no undo.
     */
    private void showDeleteConfirmationDialog(String contentId){
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext() , R.style.AlertDialogThemeComments );

        builder.setMessage("Do you want to delete this comment ?");
        builder.setTitle("Alert!");
        builder.setCancelable(false);

        builder.setPositiveButton("Yes", (dialog, which) -> {
            deleteComment(contentId);

        });

        builder.setNegativeButton("No", (dialog, which) -> {
            dialog.cancel();
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Keeps the created BottomSheetDialog so onViewCreated can find the coordinator layout and set
     * the window's soft-input mode.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        return dialog;
    }
}
