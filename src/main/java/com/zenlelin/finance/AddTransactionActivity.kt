/*
 * The activity collects one income or expense entry, checks it, and writes it through FinanceDb as
 * a new row or as an update to an existing row. onCreate wires up the form and selects Income.
 * loadRequestedEntry then fills the fields from a transaction named in the intent, either for
 * editing or as a copy dated today. Text watchers on amount, deposit and commission rerun
 * updateBalance, which also refreshes the commission preview. save reads the same fields, derives
 * the stored values, writes the row, calls AutoDriveBackup.request and closes the screen.
 */
package com.zenlelin.finance

import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.zenlelin.finance.databinding.ActivityAddTransactionBinding
import java.time.LocalDate

class AddTransactionActivity : AppCompatActivity() {
 private lateinit var b:ActivityAddTransactionBinding
 private lateinit var db:FinanceDb
 private var type="Income"
 /**
  * A negative value makes save insert a new row, and any other value makes it update that id. A
  * copied entry keeps -1, so saving the copy creates a new row.
  */
 private var editingId=-1L
 /**
  * Held as the yyyy-MM-dd text of LocalDate.toString, which is the form that LocalDate.parse reads
  * back in save and pickDate.
  */
 private var entryDate=LocalDate.now().toString()
 /**
  * Only the first row of the picked contact is read. The phone number always replaces the phone
  * field, but the display name fills the client field only when it is blank, so a typed name is
  * kept.
  */
 private val contactPicker=registerForActivityResult(ActivityResultContracts.StartActivityForResult()){result->val uri=result.data?.data
  if(uri!=null){contentResolver.query(uri,arrayOf(CommonDataKinds.Phone.NUMBER,CommonDataKinds.Phone.DISPLAY_NAME),null,null,null)?.use {cursor->if(cursor.moveToFirst()){b.phone.setText(cursor.getString(0));if(b.client.text.isNullOrBlank())b.client.setText(cursor.getString(1).orEmpty())}}}}
 /**
  * db must exist before selectType runs at the end of onCreate, because selectType queries
  * categories.
  */
 override fun onCreate(savedInstanceState:Bundle?){super.onCreate(savedInstanceState);b=ActivityAddTransactionBinding.inflate(layoutInflater);setContentView(b.root);db=FinanceDb(this)
  b.payment.setAdapter(adapter(listOf("MPesa","Cash","Bank Transfer","Cheque")));b.back.setOnClickListener{finish()}
  b.incomeChoice.setOnClickListener{selectType("Income")};b.expenseChoice.setOnClickListener{selectType("Expense")}
  b.employeeCommission.setOnCheckedChangeListener{_,_->updateCommissionFields();updateBalance()}
  // This end icon is the target of the touch listener below, which treats the last 56dp of the
  // field width as a button that opens the contact picker. Other touches fall through to normal
  // editing.
  b.phone.setCompoundDrawablesWithIntrinsicBounds(0,0,android.R.drawable.ic_menu_call,0)
  // A tap on the trailing call icon opens the contact picker
  b.phone.setOnTouchListener{view,event->val iconZone=56f*resources.displayMetrics.density;if(event.action==MotionEvent.ACTION_UP&&event.x>=view.width-iconZone){view.performClick();contactPicker.launch(Intent(Intent.ACTION_PICK,CommonDataKinds.Phone.CONTENT_URI));true}else false}
  // selectType("Income") runs before loadRequestedEntry, so a blank form starts as income, and
  // loading can still switch the type afterwards.
  b.entryDate.setOnClickListener{pickDate()};val recalc=object:TextWatcher{override fun beforeTextChanged(s:CharSequence?,start:Int,count:Int,after:Int){};override fun onTextChanged(s:CharSequence?,start:Int,before:Int,count:Int){updateBalance()};override fun afterTextChanged(s:Editable?){}};b.amount.addTextChangedListener(recalc);b.deposit.addTextChangedListener(recalc);b.commission.addTextChangedListener(recalc);b.save.setOnClickListener{save()};suggestions();selectType("Income");b.entryDate.setText(entryDate);loadRequestedEntry()
 }
 private fun adapter(items:List<String>)=ArrayAdapter(this,android.R.layout.simple_dropdown_item_1line,items)
 /**
  * Switching to Expense unchecks the commission box, so no hidden commission is carried into save.
  * Each switch reloads the categories for the chosen type.
  */
 private fun selectType(value:String){type=value;val income=type=="Income";b.category.setAdapter(adapter(db.categories(type)));b.deposit.isEnabled=true;b.deposit.visibility=View.VISIBLE;b.employeeCommission.visibility=if(income)View.VISIBLE else View.GONE;if(!income)b.employeeCommission.isChecked=false;b.client.hint=getString(if(income)R.string.client_name else R.string.paid_to);b.incomeChoice.alpha=if(income)1f else .5f;b.expenseChoice.alpha=if(income).5f else 1f;b.incomeChoice.setTextColor(if(income)getColor(R.color.red)else android.graphics.Color.GRAY);b.expenseChoice.setTextColor(if(!income)getColor(R.color.red)else android.graphics.Color.GRAY);updateCommissionFields();updateBalance()}
 /**
  * Net income shows for every income entry, while the employee and commission fields show only
  * when the commission box is also checked.
  */
 private fun updateCommissionFields(){val visible=type=="Income"&&b.employeeCommission.isChecked;b.employee.visibility=if(visible)View.VISIBLE else View.GONE;b.commission.visibility=if(visible)View.VISIBLE else View.GONE;b.commissionAmount.visibility=if(visible)View.VISIBLE else View.GONE;b.netIncomeAmount.visibility=if(type=="Income")View.VISIBLE else View.GONE;updateCommissionAmount()}
 /**
  * With a threshold of 1, past values from each column are offered after the first typed
  * character.
  */
 private fun suggestions(){mapOf(b.client to "client",b.phone to "phone",b.description to "description",b.remarks to "remarks").forEach{(view,column)->view.setAdapter(adapter(db.suggestions(column)));view.threshold=1}}
 /**
  * A missing or negative id, or a lookup that finds no row, leaves the blank form. The commission
  * box is restored only for income with an employee and a positive rate. An unknown payment mode
  * gives indexOf -1, which is coerced to 0, the first mode.
  */
 private fun loadRequestedEntry(){val id=intent.getLongExtra("transaction_id",-1L);if(id<0)return;val tx=db.transaction(id)?:return;val copy=intent.getBooleanExtra("copy_transaction",false);editingId=if(copy)-1L else id;entryDate=if(copy)LocalDate.now().toString()else tx.date;b.entryDate.setText(entryDate);selectType(tx.type);b.category.setText(tx.category,false);b.client.setText(tx.client);b.phone.setText(tx.phone);b.description.setText(tx.description);b.amount.setText(tx.gross.toString());b.deposit.setText(tx.deposit.toString());b.employee.setText(tx.employee);b.employeeCommission.isChecked=tx.type=="Income"&&!tx.employee.isNullOrBlank()&&tx.commissionRate>0;b.commission.setText(if(b.employeeCommission.isChecked)tx.commissionRate.toString()else"");updateCommissionFields();b.remarks.setText(tx.remarks);val modes=listOf("MPesa","Cash","Bank Transfer","Cheque");b.payment.setSelection(modes.indexOf(tx.paymentMode).coerceAtLeast(0));b.save.setText(if(copy)"SAVE COPY"else"UPDATE TRANSACTION");updateBalance()}
 /**
  * commissionRate is null when the box is checked but the text does not parse, and the validation
  * below rejects that case. When the box is unchecked, the rate is 0.0.
  */
 private fun save(){val category=b.category.text.toString().trim();val description=b.description.text.toString().trim();val amount=parseNumber(b.amount.text.toString());val deposit=parseNumber(b.deposit.text.toString())?:0.0;val hasCommission=type=="Income"&&b.employeeCommission.isChecked;val employee=if(hasCommission)b.employee.text.toString().trim()else"";val commissionRate=if(hasCommission)parseNumber(b.commission.text.toString())else 0.0
  entryDate=b.entryDate.text.toString();if(runCatching{LocalDate.parse(entryDate)}.isFailure){toast("Select a valid transaction date");return}
  // A deposit equal to the amount passes and leaves a zero balance. The commission check accepts
  // any rate above 0 and up to 100, so 0.5 passes.
  if(category.isBlank()||description.isBlank()||amount==null||amount<=0){toast("Complete category, description and amount");return};if(deposit<0||deposit>amount){toast("Deposit or amount paid must be between zero and total amount");return};if(hasCommission&&(employee.isBlank()||commissionRate==null||commissionRate<=0||commissionRate>100)){toast("Enter employee and a commission percentage from 1 to 100");return}
  // Income stores as recognized the deposit less the commission on the deposit, floored at
  // zero. For example, 10,000 gross, 4,000 deposit and 10% gives 400 commission and 3,600
  // recognized. Expense stores the full gross. Balance is always gross minus deposit.
  val cv=ContentValues().apply{put("date",entryDate);put("type",type);put("category",category);put("client",b.client.text.toString().trim());put("phone",b.phone.text.toString());put("description",description);put("employee",employee);put("gross",amount);put("recognized",if(type=="Income") maxOf(0.0,deposit-if(hasCommission)(commissionRate ?: 0.0)*deposit/100.0 else 0.0) else amount);put("deposit",deposit);put("balance",maxOf(0.0,amount-deposit));put("payment_mode",b.payment.selectedItem.toString());put("remarks",b.remarks.text.toString());put("commission_rate",commissionRate ?: 0.0)};if(editingId>=0L)db.updateTransaction(editingId,cv)else db.addTransaction(cv);AutoDriveBackup.request(this);Toast.makeText(this,if(editingId>=0L)"Transaction updated" else "Transaction saved",Toast.LENGTH_SHORT).show();finish()}
 /**
  * Blank or unparseable fields count as zero. For example, 10,000 and 4,000 show "Kshs 6,000.00",
  * and a deposit larger than the amount shows zero.
  */
 private fun updateBalance(){val amount=parseNumber(b.amount.text.toString())?:0.0;val deposit=parseNumber(b.deposit.text.toString())?:0.0;b.entryBalance.setText("Kshs ${"%,.2f".format(maxOf(0.0,amount-deposit))}");updateCommissionAmount()}
 /**
  * The preview applies the rate to the deposit, not the gross, matching save. For example, a
  * deposit of 4,000 at 10% shows 400 commission and 3,600 net.
  */
 private fun updateCommissionAmount(){val deposit=parseNumber(b.deposit.text.toString())?:0.0;val percentage=if(type=="Income"&&b.employeeCommission.isChecked)parseNumber(b.commission.text.toString())?:0.0 else 0.0;val commission=deposit*percentage/100.0;b.commissionAmount.text="Commission amount: Kshs ${"%,.2f".format(commission)}";b.netIncomeAmount.text="Net income: Kshs ${"%,.2f".format(maxOf(0.0,deposit-commission))}"}
 /**
  * The dialog uses zero-based months, hence the -1 when opening and the +1 when reading back. An
  * unparseable field opens the dialog on today.
  */
 private fun pickDate(){val current=runCatching{LocalDate.parse(b.entryDate.text.toString())}.getOrDefault(LocalDate.now());DatePickerDialog(this,{_,year,month,day->entryDate=LocalDate.of(year,month+1,day).toString();b.entryDate.setText(entryDate)},current.year,current.monthValue-1,current.dayOfMonth).show()}
 /**
  * Commas and spaces are stripped so grouped input such as "10,000" parses to 10000.0. Any other
  * non-numeric text returns null.
  */
 private fun parseNumber(value:String)=value.trim().replace(",","").replace(" ","").toDoubleOrNull(); private fun toast(message:String)=Toast.makeText(this,message,Toast.LENGTH_SHORT).show()
}
