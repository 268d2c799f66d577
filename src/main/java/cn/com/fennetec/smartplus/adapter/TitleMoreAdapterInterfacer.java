/*
 * Lets callers supply a row count and fill each TitleMoreAdapter.TitleViewHolder by index.
 */
package cn.com.fennetec.smartplus.adapter;

public interface TitleMoreAdapterInterfacer {
    
    int getItemCount();
    
    void getView(int i, TitleMoreAdapter.TitleViewHolder viewHolder);
}
