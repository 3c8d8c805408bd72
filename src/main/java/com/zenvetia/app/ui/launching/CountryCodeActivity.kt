/*
 * Shows a list of country dialling codes and returns the one the user taps to the calling screen.
 * onCreate inflates the layout, then loadCountryCodes reads and parses the countrycode.txt asset
 * off the main thread and afterwards builds the RecyclerView with the result. The adapter receives
 * this activity as its context and, because the activity implements the click listener, each row
 * tap comes back to onItemClick. onItemClick puts the entry's short and tel values in the result
 * intent and closes the screen.
 */
package com.zenvetia.app.ui.launching

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.zenvetia.core.greendao.entity.CountryCodeEntity
import com.zenvetia.core.ui.base.BaseActivity
import com.zenvetia.core.utils.JsonUtils
import com.melsanor.piappleeng.R
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class  CountryCodeActivity : BaseActivity(),
   CountryCodeAdapter.OnItemClickListener{
     /**
      * Replaced by the parsed asset and may become null; the adapter treats null as an empty list.
      */
     private var countryCodes: List<CountryCodeEntity>? = mutableListOf()
     private var adapter: CountryCodeAdapter? = null


    //异步加载数据
    private fun loadCountryCodes() {
        // lifecycleScope resumes on the main thread after the IO read, so initRecyclerView can
        // touch views; the job is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            //IO 线程加载数据
           countryCodes = readCountryCodeList()

            //主线程更新列表
            initRecyclerView()

        }
    }



    /**
     * 初始化列表
     */
    private fun initRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.rv)
        recyclerView.layoutManager = LinearLayoutManager(this@CountryCodeActivity)
        // Passing the activity as context lets the adapter cast it to its click listener.
        adapter = CountryCodeAdapter(this@CountryCodeActivity, countryCodes)
        recyclerView.adapter = adapter
    }

    private fun setupBackButton() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    override fun onItemClick(entity: CountryCodeEntity) {
        Intent().apply {
            putExtra("short", entity.short)
            putExtra("tel", entity.tel)
            // Inside apply, this is the Intent, so the result carries both extras; finish below
            // delivers it.
            setResult(Activity.RESULT_OK, this)
        }
        finish()
    }

    /**
     * 读取 assets/countrycode.txt 文本
     */
    suspend fun readCountryCodeList(): List<CountryCodeEntity>? =
        withContext(Dispatchers.IO){
            val countryCodeContent = StringBuilder()
            try {
                BufferedReader(InputStreamReader(assets.open("countrycode.txt"))).use { buffer ->
                    //判断字符串是否为空
                    while (true) {
                        // readLine gives null at end of stream; lines are joined without
                        // separators.
                        val line = buffer.readLine() ?: break
                        countryCodeContent.append(line)
                    }
                }
            } catch (e: IOException) {
                // After a read failure, whatever text was collected is still handed to the parser.
                e.printStackTrace()
            }

            // 匿名 TypeToken 子类, 保留列表的泛型信息
            JsonUtils.fromJson(
                countryCodeContent.toString(),
                object : TypeToken<List<CountryCodeEntity>>() {}
            )
        }




    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_country_code)
        super.onCreate(savedInstanceState)
        //初始化列表
        loadCountryCodes()
        //返回按钮
        setupBackButton()
    }







}
