package android.tangerine.link.tangerine;

import android.content.Intent;
import android.os.Bundle;
import android.tangerine.link.tangerine.service.CurrencyList;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Currency picker for one slot of the exchange sheet. Started with the extras LIST (every currency),
 * index (the slot) and currency (the one in it); a pick returns result code 2 with index and the
 * picked currency. Back returns nothing, and the slot stays as it was.
 */
public class ExChangeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange);

        final Intent intent = getIntent();
        final ArrayList<CurrencyList.Currency> currencies = intent.getParcelableArrayListExtra("LIST");
        CurrencyList.Currency current = intent.getParcelableExtra("currency");

        List<String> names = new ArrayList<>();
        for (CurrencyList.Currency currency : currencies) {
            names.add(currency.getName() + "  " + currency.getName_cn());
        }

        ListView list = findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        for (int i = 0; i < currencies.size(); i++) {
            if (current != null && currencies.get(i).getId().equals(current.getId())) {
                list.setItemChecked(i, true);
            }
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("index", intent.getIntExtra("index", 0));
                data.putExtra("currency", currencies.get(position));
                setResult(2, data);
                finish();
            }
        });
    }
}
