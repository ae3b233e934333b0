/*
 * Keeps the current PDF resorts, article items and audio items, each both as LiveData for
 * observers and as a mutable list for direct reads. Each setter posts the new list and then
 * replaces the mutable list's contents in place, so held references stay valid.
 */
package com.obnomex.app.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obnomex.app.epaper.reader.model.pdf.PdfResort
import com.obnomex.audio.content.AudioContentItem
import app.template.PdfMedia.ArticleItem2

class ContentListHolder {

    private val pdfResortsState = MutableLiveData<List<PdfResort>>()
    val pdfResorts : LiveData<List<PdfResort>> = pdfResortsState
    val pdfResortList: MutableList<PdfResort> = mutableListOf()

    private val contentItemsState = MutableLiveData<List<ArticleItem2>>()
    val contentItems: LiveData<List<ArticleItem2>> = contentItemsState
    val contentItemList: MutableList<ArticleItem2> = mutableListOf()

    private val audioItemsState = MutableLiveData<List<AudioContentItem>>(listOf())
    val audioItemList: MutableList<AudioContentItem> = mutableListOf()

    fun setContentItems(items: List<ArticleItem2>) {
        // postValue delivers on the main thread later, while the list below changes at once, so
        // direct readers can see new items before observers do.
        contentItemsState.postValue(items)
        contentItemList.clear()
        contentItemList.addAll(items)
    }

    fun setAudioItems(items: List<AudioContentItem>) {
        audioItemsState.postValue(items)
        audioItemList.clear()
        audioItemList.addAll(items)
    }

    fun setPdfResorts(items : List<PdfResort>){
        pdfResortsState.postValue(items)
        pdfResortList.clear()
        pdfResortList.addAll(items)
    }
}
