/*
 * Builds an express-shipment order. The user picks a recipient, a sender and a courier company on
 * other screens, sets a weight, sees a price quote from the server and submits. Each choice comes
 * back as an EventBus event handled by one of the onEventMainThread methods, which stores it in a
 * field and calls checkPrice, so the quote is refreshed whenever an input changes. In edit mode
 * the existing order is fetched first and fills the same fields, and submission then goes to the
 * update endpoint with the order id. A successful submit posts PostComplete and closes the screen.
 */
package net.talnoria.daonao;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import net.talnoria.daona.CompanyActivity;
import net.talnoria.daona.app.MyApplication;
import net.talnoria.daona.model.Company;
import net.talnoria.daona.model.DeliveryAddress;
import net.talnoria.daona.model.PostAddress;
import net.talnoria.daona.model.PostComplete;
import net.talnoria.daona.view.AddAndSubView;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPostActivity extends Activity {

	private TextView deliveryaddressTextView;
	private TextView postaddressTextView;
	private TextView companyTextView;
	private TextView isChoosenTextView;
	private TextView priceTextView;
	private Button postButton;
	AddAndSubView addAndSubView;
	/**
	 * Only this address's id and cityid are read from the field, the id on submit and the cityid
	 * in checkPrice. That is why the edit-mode load can build it with every other field null.
	 */
	private DeliveryAddress deliveryAddress;
	private PostAddress postAddress;
	private Company company;
	/**
	 * Shared AQuery instance taken from MyApplication in onCreate; every request on this screen
	 * goes through it.
	 */
	public AQuery aQuery;
	boolean isedit;
	/**
	 * Order id to update. It is read from the intent only when isedit is true; otherwise it stays
	 * 0 and is never put in a request.
	 */
	private int id;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or the platform throws. The
		// action bar is then hidden, so only the layout's own top bar with its back button and
		// title is shown.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();

		setContentView(R.layout.activity_add_post);
		
		Intent intent =getIntent();
		isedit =intent.getBooleanExtra("isedit", false);
		if(isedit){
			// A missing extra gives 0, and that 0 would be sent as the order id.
			id=		intent.getIntExtra("id", 0);
			 
		}

		 aQuery = ((MyApplication) getApplication()).aQuery;

		ImageButton backButton = (ImageButton) this.findViewById(R.id.top_back_home);

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView titlTextView = (TextView) this.findViewById(R.id.top_title);
		titlTextView.setText("寄快递");

		LinearLayout addandsub = (LinearLayout) findViewById(R.id.addandsub);
		// Every change of the number calls checkPrice, so the quote follows the weight.
		addAndSubView = new AddAndSubView(AddPostActivity.this, 1);
		addAndSubView
				.setOnNumChangeListener(new AddAndSubView.OnNumChangeListener() {

					@Override
					public void onNumChange(View view, int num) {

						checkPrice();

					}
				});
		isChoosenTextView = (TextView) findViewById(R.id.ischoosen);
		addandsub.addView(addAndSubView);
		deliveryaddressTextView = (TextView) this
				.findViewById(R.id.add_post_deliveryaddress);
		deliveryaddressTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(AddPostActivity.this,
						AddressActivity.class);
				// With isdeliverty true, AddressActivity opens on its recipient tab, and isedit
				// false hides its delete button. A chosen address reaches this screen only through
				// onEventMainThread(DeliveryAddress).
				intent.putExtra("isdeliverty", true);
				intent.putExtra("isedit", false);
				startActivity(intent);

			}
		});
		postaddressTextView = (TextView) this
				.findViewById(R.id.add_post_postaddress);
		postaddressTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(AddPostActivity.this,
						AddressActivity.class);
				// Opens the same screen on its sender tab (position 1), also without the delete
				// button.
				intent.putExtra("isdeliverty", false);
				intent.putExtra("isedit", false);
				startActivity(intent);

			}
		});
		priceTextView=(TextView) findViewById(R.id.price);
		
		

		postButton = (Button) findViewById(R.id.add_post);
		postButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The checks run in this order, and only the first missing input is reported. The
				// weight must be at least 1.
				if (deliveryAddress == null) {
					Toast.makeText(AddPostActivity.this, "请选择收件人", Toast.LENGTH_SHORT)
							.show();
				} else if (postAddress == null) {
					Toast.makeText(AddPostActivity.this, "请选择寄件人",
							Toast.LENGTH_SHORT).show();
				} else if (company == null) {
					Toast.makeText(AddPostActivity.this, "请选择快递公司",
							Toast.LENGTH_SHORT).show();
				} else if (addAndSubView.getNum() < 1) {
					Toast.makeText(AddPostActivity.this, "重量不能为零",
							Toast.LENGTH_SHORT).show();
				} else {
					String url ;
					SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
				HashMap<String, String> map = new HashMap<String, String>();
				// The login token is read from the user preferences on each submit rather than
				// cached, so a token saved after this screen opened is still used.
				map.put("token", sp.getString("token", ""));
				map.put("post_address_id", Integer.toString(postAddress.id));
				map.put("delivery_address_id",
						Integer.toString(deliveryAddress.id));
				map.put("company", Integer.toString(company.id));
				map.put("weight",
						Integer.toString(addAndSubView.getNum()));
					// Editing adds the order id and switches to the update endpoint; every other
					// parameter is the same for both requests.
					if(isedit){
					 
						map.put("id", Integer.toString(id));
						 url ="http://203.0.113.1/index.php?c=post&a=update";
					}else{
						 url ="http://203.0.113.1/index.php?c=post&a=addnew";
					}
				
				// the token is left out of the log
				HashMap<String, String> logMap = new HashMap<String, String>(map);
				// The token is removed from the copy, not from map, so the request below still
				// carries it.
				logMap.remove("token");
				Log.i("map", logMap.toString());
			
				
				aQuery.ajax(url, map,
						JSONObject.class, new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject object,
									AjaxStatus status) {

								// Only HTTP 200 is parsed. Any other status code, including a
								// failed connection, shows the cannot-connect toast and leaves the
								// form open.
								if (status.getCode() == 200) {
									try {

										int success = object.getInt("success");

										// A success of 0 means the server refused the order; its
										// message is shown and the screen stays open. Any other
										// value counts as accepted.
										if (success == 0) {
											Toast.makeText(AddPostActivity.this,
													object.getString("message"),
													Toast.LENGTH_SHORT).show();
										} else {

											Toast.makeText(AddPostActivity.this,
													object.getString("message"),
													Toast.LENGTH_SHORT).show();
											// Posted before finish so subscribers elsewhere learn
											// that an order was saved. This activity has no
											// handler for PostComplete itself.
											EventBus.getDefault().post(new PostComplete());
											AddPostActivity.this.finish();
										}

									} catch (JSONException e) {
										// A reply that cannot be parsed is only logged; the user
										// sees no message and the screen stays open.
										e.printStackTrace();
									}
								} else {
									Toast.makeText(AddPostActivity.this, "服务器无法连接", Toast.LENGTH_SHORT).show();
								}

							}
						});

			}
			}
		});
		companyTextView = (TextView) findViewById(R.id.post_add_choose_company);
		companyTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(AddPostActivity.this,
						CompanyActivity.class);
			
				startActivity(intent);

			}
		});
		// Registered only after every view the event handlers write to has been found. A sticky
		// registration can deliver the last posted Company, PostAddress or DeliveryAddress at
		// once, and those handlers set text on these views.
		EventBus.getDefault().registerSticky(this);
		
		// The stored order is loaded asynchronously, so its response arrives after registerSticky.
		// Its values therefore replace any selections that arrived as sticky events.
		if(isedit){
			SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("token", sp.getString("token", ""));
			map.put("pid", Integer.toString(id));
			aQuery.ajax("http://203.0.113.1/index.php?c=post&a=get",
					map, JSONObject.class,
					new AjaxCallback<JSONObject>() {

						@Override
						public void callback(String url, JSONObject object,
								AjaxStatus status) {

							if (status.getCode() == 200) {
								try {
									Log.i("TAG", object.toString());
									int success = object.getInt("success");

									if (success == 0) {
										Toast.makeText(AddPostActivity.this,
												object.getString("message"), Toast.LENGTH_SHORT)
												.show();
									} else {

										JSONObject obj = object
												.getJSONObject("result");
										deliveryaddressTextView.setText(obj.getString("daname")+" "+obj.getString("daphone"));
										
										// Only daid and cityid are kept, because submission needs
										// the id and checkPrice needs the city. The name and phone
										// go straight into the text view instead.
										deliveryAddress=new DeliveryAddress(obj.getInt("daid"), obj.getInt("cityid"), null, null, null, null, null);
										postaddressTextView.setText(obj.getString("paname")+" "+obj.getString("paphone"));
										// The sender needs only its id here; the 0 and the nulls
										// fill constructor slots this screen never reads.
										postAddress=new PostAddress(obj.getInt("paid"), 0, null, null, null);
									company =new Company(obj.getInt("company"), obj.getString("cname"), null, null);
										addAndSubView.setNum(obj.getInt("weight"));
										companyTextView.setText(obj.getString("cname"));
										// The price text comes from the stored order itself, not
										// from a new getPrice request.
										priceTextView.setText(obj.getString("price")+"元");
									
								
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
							Toast.makeText(AddPostActivity.this, "服务器无法连接", Toast.LENGTH_SHORT).show();
							}

						}
					});
		}
}
	@Override
	protected void onDestroy() {
	
		super.onDestroy();
		Log.i("tag", "onDestroy");
		// Unregistering stops EventBus from calling the handlers on a destroyed activity and
		// releases its reference to it.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus matches handlers by method name and parameter type, so this runs on the main thread
	 * for each Company event while the activity is registered. It marks a company as chosen and
	 * reprices.
	 */
	public void onEventMainThread(Company aCompany) {

		company = aCompany;
		isChoosenTextView.setText("已选择快递公司");
		companyTextView.setText(aCompany.name);
		checkPrice();
		
		
		
	}

	public void onEventMainThread(PostAddress aPostAddress) {


		// The sender is stored for the submit request and shown as name plus phone, then the quote
		// is refreshed.
		postAddress = aPostAddress;
		postaddressTextView.setText(aPostAddress.name + " "
				+ aPostAddress.phone);
		checkPrice();
		
		
	}

	public void onEventMainThread(DeliveryAddress aDeliveryAddress) {

		// The recipient's cityid is what checkPrice sends, so a new recipient can change the
		// quote.
		deliveryAddress = aDeliveryAddress;
		deliveryaddressTextView.setText(aDeliveryAddress.name + " "
				+ aDeliveryAddress.phone);
		checkPrice();
	} double price = 0;
	public void checkPrice(){

		// A quote needs the company, both addresses and a nonzero weight; otherwise no request is
		// made.
		if(company != null && deliveryAddress != null && postAddress != null  && addAndSubView.getNum()!=0){
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			// The price depends on the recipient's city, the company and the weight; the sender
			// must be chosen but is not sent. For example, cityid 5, company 2 and weight 3 send
			// cityid=5, company_id=2, weight=3.
			map.put("cityid", deliveryAddress.cityid);
			map.put("company_id", company.id);
			map.put("weight", addAndSubView.getNum());
			aQuery.ajax("http://203.0.113.1/index.php?c=area&a=getPrice", map,
					JSONObject.class, new AjaxCallback<JSONObject>() {

						@Override
						public void callback(String url, JSONObject object,
								AjaxStatus status) {

							if (status.getCode() == 200) {
								try {
									Log.i("TAG", object.toString());
									int success = object.getInt("success");

									if (success == 0) {
										Toast.makeText(AddPostActivity.this,
												object.getString("message"), Toast.LENGTH_SHORT)
												.show();
									} else {

										JSONObject obj = object
												.getJSONObject("result");
										
										price = obj.getDouble("price");
										
										// A double concatenates in Java's default form, so 12
										// shows as 12.0元 and 12.5 as 12.5元.
										priceTextView.setText(price+"元");
										
										
										
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								Toast.makeText(AddPostActivity.this, "服务器无法连接", Toast.LENGTH_SHORT).show();
							}

						}
					});
		}else{
			price = 0;
		}
		
	}
}
