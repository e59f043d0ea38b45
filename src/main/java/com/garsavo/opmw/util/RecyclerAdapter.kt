/*
 * Displays a mutable list of comments in a RecyclerView. The adapter inflates one comment row
 * binding per holder, and binding copies a comment's user name, text and formatted date into that
 * row while hiding its reply button. New comments are appended to the same list object passed to
 * the constructor, so the caller's list grows too.
 */
package com.garsavo.opmw.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.containers.Comment
import com.garsavo.opmw.databinding.ActivityCommentItemBinding

class RecyclerAdapter(private var comments: MutableList<Comment>,
                      private val rec: ApplicationState)
    : RecyclerView.Adapter<RecyclerAdapter.CommentHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val binding: ActivityCommentItemBinding = ActivityCommentItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CommentHolder(binding, rec)
    }

    override fun onBindViewHolder(holder: CommentHolder, position: Int) {
        val item = comments[position]
        holder.bindComment(item)
    }

    /**
     * Appends a non-null list's items in order, then redraws every row; null changes nothing, but
     * an empty list still triggers a full refresh.
     */
    fun addData(data: List<Comment>?) {
        data?.forEach { comment ->
            comments.add(comment)
        }
        if (data != null) {
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return comments.size
    }

    class CommentHolder(val binding: ActivityCommentItemBinding, rec: ApplicationState)
        : RecyclerView.ViewHolder(binding.root), View.OnClickListener {

        private var comment: Comment? = null
        private var rec: ApplicationState = rec

        init {
            binding.root.setOnClickListener(this)
        }


        fun bindComment(comment: Comment) {
            this.comment = comment
            binding.forumitemrow.user.text = comment.commentUserName
            binding.forumitemrow.title.text = comment.text
            // Date formatting needs the ApplicationState, which is why each holder keeps the one
            // it was created with.
            binding.forumitemrow.date.text = TimeUtils.formatReadableDateTime(comment.date, true, rec)
            binding.forumitemrow.replyButton.visibility = View.GONE
        }

        override fun onClick(v: View?) {
            Logger.log("RecyclerAdapter", "Click not implemented yet.")
        }

        companion object {
            private const val COMMENT_KEY = "COMMENT"
        }
    }
}
