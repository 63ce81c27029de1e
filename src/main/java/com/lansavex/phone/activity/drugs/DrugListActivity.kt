/*
 * Shows a paged grid of drug SKUs for the "sim" value passed in the intent, with a row of category
 * tags above it that filter the list. Every fetch goes through loadData, which posts sim, start,
 * limit and, when a tag has been chosen, c_id. A start of 0 rebuilds the tag list and replaces the
 * grid, while any other start appends to it. Creation, refresh, load-more, tag clicks and
 * onRestart each set the shared limit field before calling loadData, because the request reads it.
 * Tapping a grid item opens DrugDtlActivity with the sim and that SKU's id.
 */
package com.lansavex.phone.activity.drugs

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.adapter.CommonAdapter
import com.lansavex.phone.entity.DrugHttpEntity
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.util.LogUtils
import com.lansavex.phone.widget.refreshlayout.api.RefreshLayout
import com.lansavex.phone.widget.refreshlayout.header.ClassicsHeader
import com.lansavex.phone.widget.refreshlayout.listener.OnLoadMoreListener
import com.lansavex.phone.widget.refreshlayout.listener.OnRefreshListener
import com.lansavex.phone.widget.tagflowlayout.FlowLayout
import com.lansavex.phone.widget.tagflowlayout.TagAdapter
import com.lansavex.phone.widget.tagflowlayout.TagFlowLayout

import kotlinx.android.synthetic.main.activity_drug_list.*
import org.jetbrains.anko.startActivity

class DrugListActivity : BaseActivity() {

    /**
     * Filled from the "sim" extra and left empty when the extra is missing or null; it is sent
     * with every request and passed on to the detail screen.
     */
    private var sim = ""
    /**
     * Category id of the last tapped tag; while it is empty, no c_id is sent and the list is
     * unfiltered.
     */
    private var key = ""
    /**
     * Page size as a string; it is normally 9, and onRestart widens it so that one request reloads
     * every row already shown.
     */
    private var limit = "9"
    private val mAdapter: MyAdapter by lazy { MyAdapter(this@DrugListActivity) }

    /**
     * Starts empty and is refilled from catalog_list on every first-page response.
     */
    private val tagAdapter: TagAdapter<DrugHttpEntity.DrugCategoryEntity> by lazy {
        object : TagAdapter<DrugHttpEntity.DrugCategoryEntity>(arrayListOf()){

            override fun getView(parent: FlowLayout?, position: Int, value: DrugHttpEntity.DrugCategoryEntity): View {
                val view = layoutInflater.inflate(R.layout.item_drug_tag, parent, false) as TextView
                view.text = value.c_name
                return view
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drug_list)
        initNavigatorBar("商品列表")

        // toString accepts an extra of any type.
        if (intent.hasExtra("sim")) {
            if (intent.extras.get("sim") != null) {
                this@DrugListActivity.sim = intent.extras.get("sim").toString()
            }
        }

        refresh_layout.setRefreshHeader(ClassicsHeader(this))
        refresh_layout.setOnRefreshListener(object : OnRefreshListener{
            override fun onRefresh(it: RefreshLayout) {
                // Clears the end-of-data flag so that load-more works again after a previous page
                // came back empty.
                refresh_layout.setNoMoreData(false)
                limit = "9"
                loadData(0)
            }
        })
        refresh_layout.setOnLoadMoreListener(object : OnLoadMoreListener{
            override fun onLoadMore(it: RefreshLayout) {
                limit = "9"
                // The offset is the number of rows already shown; with 18 rows loaded, the request
                // asks for rows 18 onward, 9 at a time.
                loadData(mAdapter.count)
            }
        })

        tag_flowlayout.adapter = tagAdapter
        tag_flowlayout.setOnTagClickListener(object : TagFlowLayout.OnTagClickListener{
            override fun onTagClick(view: View?, position: Int, parent: FlowLayout?): Boolean {
                // Choosing a tag restarts from offset 0 with that category, so the grid and tags
                // are rebuilt for the filter.
                key = tagAdapter.getItem(position).c_id
                refresh_layout.setNoMoreData(false)
                empty_layout.showLoading()
                limit = "9"
                loadData(0)
                return false
            }
        })


        gridView.adapter = mAdapter
        gridView.setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val drugEntity = mAdapter.getItem(position)
                startActivity<DrugDtlActivity>("sim" to sim, "drugid" to drugEntity.skuid)
            }
        })

        empty_layout.showLoading()
        limit = "9"
        loadData(0)
    }

    override fun onRestart() {
        super.onRestart()

        // Reloads everything shown in a single request: 23 rows gives start 0 and limit "23",
        // while fewer than 9 rows still asks for a full page of 9.
        limit = if (mAdapter.count < 9) "9" else mAdapter.count.toString()
        loadData(0)
    }

    private fun loadData(start: Int) {
        val params = mutableMapOf<String, String>(
                "sim" to sim, "start" to start.toString(), "limit" to limit)
        if (!TextUtils.isEmpty(key)) {
            params.put("c_id", key)
        }

        OkHttpUtils.getInstance().post(this@DrugListActivity, UrlManager.getDrugSkuList(),
                params, object : BaseCallback<DrugHttpEntity>(){
            override fun onFailure(code: Int, e: Exception?) {
                LogUtils.d(e.toString())
                showErrorView("请求超时")
            }

            override fun onSuccess(response: DrugHttpEntity) {
                LogUtils.d(response.toString())
                // Loading and pull indicators are stopped before the body is parsed, so they end
                // even if parsing throws.
                empty_layout.hide()
                endRequest()
                try {
                    if (response.code == 0) {
                        // On a first page, the tags are rebuilt and the grid is cleared before new
                        // rows are added, so a refresh or filter replaces the rows rather than
                        // duplicating them.
                        if (start == 0) {
                            tagAdapter.clear()
                            if (response.data.catalog_list != null) {
                                val catalog_list = response.data.catalog_list
                                if (!catalog_list.isEmpty()) {
                                    tagAdapter.addAll(response.data.catalog_list)
                                    checkTags()
                                }
                            }
                            mAdapter.clear()
                        }
                        // A null or empty sku_list marks the end of the data and disables
                        // load-more until a refresh or tag click resets it.
                        if (response.data.sku_list != null) {
                            val sku_list = response.data.sku_list
                            if (!sku_list.isEmpty()) {
                                mAdapter.add(response.data.sku_list)
                            } else {
                                refresh_layout.finishLoadMoreWithNoMoreData()
                            }
                        } else {
                            refresh_layout.finishLoadMoreWithNoMoreData()
                        }
                        // The empty view appears only when no rows exist at all; an empty later
                        // page just ends paging.
                        if (mAdapter.count == 0) {
                            showEmptyView()
                        }
                    } else {
                        showErrorView(response.msg)
                    }
                } catch (e: Exception) {
                    LogUtils.d(e.toString())
                    showErrorView(e.message ?: e.toString())
                }
            }
        })
    }

    /**
     * Re-marks the tag whose c_id equals key after the tag list is rebuilt. The old checked state
     * is cleared first, and the loop stops at the first match.
     */
    private fun checkTags() {
        if (tagAdapter.count == 0) return

        tagAdapter.preCheckedList.clear()
        for (i in 0 until tagAdapter.count) {
            val tag = tagAdapter.getItem(i).c_id
            if (this@DrugListActivity.key == tag) {
                tagAdapter.setSelectedList(i)
                break
            }
        }
        // Fall back to the first tag when the selected category is no longer listed, and reload
        // with that tag's category once this page is handled, as a tap on it would
        if (!TextUtils.isEmpty(this@DrugListActivity.key)) {
            if (tagAdapter.preCheckedList.isEmpty()) {
                tagAdapter.setSelectedList(0)
                this@DrugListActivity.key = tagAdapter.getItem(0).c_id
                gridView.post { refresh_layout.setNoMoreData(false); loadData(0) }
            }
        }
    }

    /**
     * Also ends the pull indicators, since the failure path reaches no other endRequest call.
     */
    private fun showErrorView(errorMsg: String) {
        empty_layout.setErrorMessage(errorMsg)
        empty_layout.showError()
        endRequest()
    }

    private fun showEmptyView() {
        // Always ends the indicators as well, so an empty result never leaves a spinner running.
        empty_layout.setEmptyMessage("柜子中药品已售完")
        empty_layout.setEmptyDrawable(R.drawable.icon_empty_drug)
        empty_layout.showEmpty()
        endRequest()
    }

    /**
     * Finishes both the refresh and the load-more animations, because either gesture may have
     * started the request.
     */
    fun endRequest() {
        refresh_layout.finishRefresh()
        refresh_layout.finishLoadMore()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels calls that were posted with this activity as their tag, so that no callback
        // reaches views after destruction.
        OkHttpUtils.getInstance().cancel(this@DrugListActivity)
    }

    /**
     * Grid adapter that fills each row from a DrugEntity, reusing recycled rows through a
     * ViewHolder kept in the view tag.
     */
    private inner class MyAdapter(context: Activity) : CommonAdapter<DrugHttpEntity.DrugEntity>(context){

        override fun getItemResLayout(): Int {
            return R.layout.item_drug_list
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val holder: ViewHolder
            var convertView = convertView

            // A new row is inflated once, and its three child views are looked up and cached in
            // the holder; recycled rows skip the lookups.
            if (convertView == null) {
                holder = ViewHolder()
                convertView = inflater.inflate(itemResLayout, parent, false)

                holder.drugImgView = convertView!!.findViewById(R.id.drug_imgview) as SimpleDraweeView
                holder.nameLabel = convertView.findViewById(R.id.name_label) as TextView
                holder.priceLabel = convertView.findViewById(R.id.price_label) as TextView
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }
            val itemData = getItem(position)
            // The image is loaded from the SKU's URI by the SimpleDraweeView, and the price string
            // is shown exactly as the server sent it.
            holder.drugImgView.setImageURI(itemData.sku_img)
            holder.nameLabel.text = itemData.sku_title
            holder.priceLabel.text = itemData.t_price

            return convertView
        }
    }

    /**
     * Holds a row's views, set once when the row is inflated and read back on reuse.
     */
    private class ViewHolder {
        lateinit var drugImgView: SimpleDraweeView
        lateinit var nameLabel: TextView
        lateinit var priceLabel: TextView
    }

}
