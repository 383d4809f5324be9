package br.elsalio.opendroneid.ui

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import br.elsalio.opendroneid.BuildConfig
import br.elsalio.opendroneid.ble.OdIdScanService
import br.elsalio.opendroneid.databinding.ActivityMainBinding

/**
 * Tela única: configurações do envio, iniciar/parar o scanner e o log do serviço.
 */
class MainActivity : Activity() {

    private lateinit var binding: ActivityMainBinding

    private val logReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            binding.logView.append(intent.getStringExtra(OdIdScanService.EXTRA_MSG) + "\n")
            showStatus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The same keys and defaults that OdIdScanService reads.
        val prefs = getSharedPreferences("cuas", MODE_PRIVATE)
        binding.agentName.setText(prefs.getString("agent_name", "Android RID"))
        binding.apiUrl.setText(prefs.getString("api_url", BuildConfig.DEFAULT_API_URL))
        binding.apiKey.setText(prefs.getString("api_key", BuildConfig.DEFAULT_API_KEY))

        binding.btnSave.setOnClickListener {
            prefs.edit()
                .putString("agent_name", binding.agentName.text.toString().trim())
                .putString("api_url", binding.apiUrl.text.toString().trim())
                .putString("api_key", binding.apiKey.text.toString().trim())
                .apply()
        }
        binding.btnStart.setOnClickListener {
            val missing = permissions().filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isEmpty()) startScanService() else requestPermissions(missing.toTypedArray(), 1)
        }
        binding.btnStop.setOnClickListener {
            stopService(Intent(this, OdIdScanService::class.java))
        }

        registerReceiver(logReceiver, IntentFilter(OdIdScanService.ACTION_LOG), RECEIVER_NOT_EXPORTED)
    }

    override fun onResume() {
        super.onResume()
        showStatus()
    }

    override fun onDestroy() {
        unregisterReceiver(logReceiver)
        super.onDestroy()
    }

    // The service starts whatever the answer; it logs each scan a refused permission blocks.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        startScanService()
    }

    private fun startScanService() {
        startForegroundService(Intent(this, OdIdScanService::class.java))
    }

    private fun showStatus() {
        binding.statusView.text = if (OdIdScanService.running) "Scanner ativo" else "Scanner parado"
    }

    private fun permissions(): List<String> {
        val list = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (Build.VERSION.SDK_INT >= 31) {
            list += Manifest.permission.BLUETOOTH_SCAN
            list += Manifest.permission.BLUETOOTH_CONNECT
        }
        if (Build.VERSION.SDK_INT >= 33) list += Manifest.permission.POST_NOTIFICATIONS
        return list
    }
}
