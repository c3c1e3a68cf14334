/*
 * Filters a list of diary entries by a tension number given as text, for an ArrayAdapter.
 * performFiltering builds a new list from mainData. It keeps the entries whose tension equals the
 * parsed prefix, or all of them when the prefix is null or empty. publishResults then empties
 * publishData, refills it with that list and asks the adapter to redraw. The last prefix is
 * stored, so befFilter can run the same filter again.
 */
package jp.co.velbemex.android.agediary.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.velbemex.android.agediary.container.DiaryData;
import jp.co.velbemex.android.library.backup.util.LogWriter;

/**
 * 
 * 画面表示用フィルタ
 *
 */
public class DiaryFilter extends Filter {

	private final ArrayAdapter<DiaryData> adapter;
    private List<DiaryData> mainData;
    /**
     * The list that publishResults empties and refills in place; the reference itself is never
     * replaced by filtering.
     */
    List<DiaryData> publishData; 	// 検索結果用Table
    private final Context mContext;
    /**
     * Holds the prefix of the latest performFiltering call and is null before the first one;
     * befFilter passes it to filter again.
     */
    private String nowprefix;

    public DiaryFilter(ArrayAdapter<DiaryData> adapter, List<DiaryData> mainData, List<DiaryData> publishData, Context context) {
        this.adapter = adapter;
        this.mainData = mainData;
        this.publishData = publishData;
        this.mContext = context;
	}
	
    /**
     * 直前の条件で再フィルタする
     */
    public void befFilter(){
    	// フィルタを実行
    	filter(nowprefix);
    }

    @Override
    protected final FilterResults performFiltering(CharSequence prefix) {

        FilterResults results = new FilterResults();
        ArrayList<DiaryData> filterList = new ArrayList<DiaryData>();
        // The cast needs a String or null; any other CharSequence, such as a StringBuilder, throws
        // ClassCastException.
        this.nowprefix = (String)prefix;

        if(prefix != null && prefix.toString().length() > 0){

        	LogWriter.d("DiaryFilter", "performFiltering prefix=" + prefix);

            String fill = prefix.toString();

            // The prefix must be a decimal integer: "3" gives tension 3 (TENSION_GOOD), while a
            // text such as "a" throws NumberFormatException.
            int tension = Integer.parseInt(fill);

            for(int i = 0;i < mainData.size();i++){
            	DiaryData diaryData = mainData.get(i);

            	// An exact match only: with prefix "2", just the entries whose tension is 2 are
            	// kept.
            	if(diaryData.getTension() == tension){
            		LogWriter.d("DiaryFilter", diaryData.getTension()+"=="+tension);
            		filterList.add(diaryData);
            	}
            }
            results.values = filterList;
            results.count = filterList.size();
        }else{
            // A null or empty prefix yields a copy of every entry, so clearing publishData later
            // does not touch this list.
            filterList.addAll(mainData);
            results.values = filterList;
            results.count = filterList.size();
        }
		LogWriter.d("DiaryFilter", "resultCount=" + results.count + " prefix=" + prefix);
        return results;
    }
    
    public List<DiaryData> getPublishData() {
   	 return publishData;
    }

    public void setPublishData(List<DiaryData> publishData) {
        this.publishData = publishData;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected final void publishResults(CharSequence constraint, FilterResults results) {
        // Emptying the list first means it holds only the new results; results.values is always
        // the ArrayList built in performFiltering, so the unchecked cast holds.
        publishData.clear();
    	LogWriter.d("DiaryFilter", "publishResults1 valuesCount=" + publishData.size() + " publishData="+publishData.toString());

        publishData.addAll((Collection<DiaryData>)results.values);

    	LogWriter.d("DiaryFilter", "publishResults2 valuesCount=" + publishData.size() + " publishData="+publishData.toString());
        adapter.notifyDataSetChanged();
    }


}
