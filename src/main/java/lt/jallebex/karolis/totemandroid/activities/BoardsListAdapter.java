/*
 * Supplies the spinner of board choices. Index 0 always holds "None", followed by the serials of
 * the service's base boards and an optional default option. Every getCount call syncs the list
 * with the service: new serials are appended and vanished ones removed, while "None" and the
 * default stay. Changes take boardNamesLock with a 100 ms tryLock, and on timeout the sync is
 * skipped and the existing list is kept.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.R;

class BoardsListAdapter extends BaseAdapter {
    /**
     * Guards boardNames across setDefaultOption, syncWithService and getItem.
     */
    private Lock boardNamesLock = new ReentrantLock();
    private ArrayList<String> boardNames;
    /**
     * Static, so each new adapter replaces the inflater for every instance.
     */
    private static LayoutInflater inflater = null;
    private TotemService service;
    private String defOption;

    BoardsListAdapter(Context context, TotemService service) {
        boardNames = new ArrayList<String>();
        boardNames.add("None");
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.service = service;
    }

    /**
     * Returns the index to select. Empty input or a lock timeout gives 0 ("None"). For example,
     * with ["None", "123"] and option "456", the option is appended and 2 is returned.
     */
    int setDefaultOption(String option){
        Log.d("BOARDS", "add default="+option);
        if(option.length() == 0){
            return 0;
        }
        defOption = option;
        if(boardNames.contains(option)) {
            return boardNames.indexOf(option);
        }
        try {
            if(!boardNamesLock.tryLock(100, TimeUnit.MILLISECONDS)){
                return 0;
            }
        }catch(InterruptedException e){
            return 0;
        }

        boardNames.add(option);
        int pos = boardNames.indexOf(option);

        boardNamesLock.unlock();
        return pos;
    }

    public int getCount() {
        syncWithService();
        return boardNames.size();
    }

    /**
     * New serials are appended in service order, so existing rows keep their positions. With a
     * null service nothing is synced.
     */
    private void syncWithService(){
        if(service ==  null){
            return;
        }
        try {
            if(!boardNamesLock.tryLock(100, TimeUnit.MILLISECONDS)){
                return;
            }
        }catch(InterruptedException e){
            return;
        }
        List<BaseBoard> baseBoards = service.getBaseBoards();
        ArrayList<String> listedBoards = new ArrayList<>();

        for(BaseBoard bb : baseBoards){
            listedBoards.add(String.valueOf(bb.getSerial()));
            if(boardNames.contains(String.valueOf(bb.getSerial()))){
                continue;
            }

            boardNames.add(String.valueOf(bb.getSerial()));
        }
        // remove boards that are no longer listed, keeping "None" and the default option
        for (Iterator<String> bnItr = boardNames.iterator(); bnItr.hasNext();){
            String str = bnItr.next();
            if(listedBoards.contains(str)) {
                continue;
            }
            if(str.equals("None"))
                continue;

            if(str.equals(defOption)){
                continue;
            }
            bnItr.remove();
        }
        boardNamesLock.unlock();
    }

    public String getItem(int position) {
        if(service == null)
            return null;
        // Unlike the other methods, this one waits for the lock with no timeout.
        boardNamesLock.lock();
        // Returns null when the service is null or the position is past the end. getView then sets
        // null as the label text.
        if(position >= boardNames.size()) {
            boardNamesLock.unlock();
            return null;
        }
        String name = boardNames.get(position);
        boardNamesLock.unlock();
        return name;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if(convertView==null) {
            vi = inflater.inflate(R.layout.spinner_selector_item, parent, false);
        }
        TextView textView = vi.findViewById(R.id.spinner_selector_item_label);
        textView.setText(getItem(position));
        return vi;
    }
}
