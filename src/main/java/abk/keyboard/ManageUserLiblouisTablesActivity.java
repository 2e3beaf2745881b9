package abk.keyboard;

import androidx.appcompat.app.AppCompatActivity;

public class ManageUserLiblouisTablesActivity extends AppCompatActivity {
}
