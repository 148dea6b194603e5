<?php
// Stand-in for the picker app's PHP back end, for local testing only.
// Run from the repo root: php -S 127.0.0.1:8089 stubs/router.php
// Data starts from stubs/seed.json; changes go to a temp copy kept per server process.

$path = parse_url($_SERVER['REQUEST_URI'], PHP_URL_PATH);
$name = preg_match('#^/api/(\w+)\.php$#', $path, $m) ? $m[1] : '';
$in = json_decode(file_get_contents('php://input'), true);
$in = is_array($in) ? $in : [];
$s = fn($r) => array_map('strval', $r);

// The whole request runs under an exclusive lock on the working copy.
$h = fopen(sys_get_temp_dir() . '/picker-stub-' . getmypid() . '.json', 'c+');
flock($h, LOCK_EX);
$d = json_decode(stream_get_contents($h) ?: file_get_contents(__DIR__ . '/seed.json'), true);

function out($x) {
    header('Content-Type: application/json');
    echo json_encode($x);
}

switch ($name) {
case 'login':
    foreach ($d['users'] as $u) {
        if ($u['username'] === ($in['username'] ?? null) && $u['password'] === ($in['password'] ?? null)) {
            unset($u['password']);
            return out(['response' => ['status' => 'YES', 'message' => 'Login successful'], 'profile' => $s($u)]);
        }
    }
    return out(['response' => ['status' => 'NO', 'message' => 'Invalid username or password']]);

case 'get_document':
    return out(['documents' => array_map($s, $d['documents'])]);

case 'get_products':
    $c = (string)($in['customer_code'] ?? '');
    $r = [];
    foreach ($d['stocks'] as $t) {
        if ($c === '' || $t['customer_code'] === $c) {
            unset($t['customer_code']);
            $r[] = $s($t);
        }
    }
    return out(['stocks' => $r]);

case 'get_items':
    $r = [];
    foreach ($d['items'] as $i) {
        if ($i['document_no'] === (string)($in['document_no'] ?? '')) {
            $r[] = $s([
                'id' => $i['id'], 'stock_code' => $i['stock_code'], 'stock_name' => $i['stock_name'],
                'quantity' => $i['quantity'], 'uom' => $i['uom'], 'unit_weight' => $i['unit_weight'],
                'total_weight' => (float)$i['quantity'] * (float)$i['unit_weight'],
                'manufacture_date' => $i['manufacture_date'], 'expiry_date' => $i['expiry_date'], 'rack' => $i['rack'],
            ]);
        }
    }
    return out(['items' => $r]);

case 'submit_staging_item':
    $keys = ['username', 'document_no', 'stock_code', 'stock_name', 'uom', 'quantity',
        'unit_weight', 'manufacture_date', 'expiry_date', 'rack'];
    $f = $s(array_intersect_key($in, array_flip($keys)));
    $id = (string)($in['id'] ?? '0');
    if ($id === '0') {
        $d['items'][] = ['id' => max([0, ...array_column($d['items'], 'id')]) + 1] + $f + array_fill_keys($keys, '');
    } else {
        $k = array_search($id, array_map('strval', array_column($d['items'], 'id')), true);
        if ($k === false) {
            return out(['status' => 'NO', 'message' => "Item $id not found"]);
        }
        $d['items'][$k] = $f + $d['items'][$k];
    }
    ftruncate($h, 0);
    rewind($h);
    fwrite($h, json_encode($d));
    return out(['status' => 'YES', 'message' => 'Item saved']);

case 'html_rack_movement':
    $k = array_search((string)($_GET['id'] ?? ''), array_map('strval', array_column($d['users'], 'id')), true);
    if ($k === false) {
        http_response_code(404);
        exit('Unknown user');
    }
    $u = $d['users'][$k];
    $e = fn($v) => htmlspecialchars((string)$v);
    echo '<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">',
        '<title>Racks - ', $e($u['full_name']), '</title></head><body><h2>', $e($u['full_name']), '</h2>',
        '<table border="1"><tr><th>Document</th><th>Stock</th><th>Name</th><th>Qty</th><th>UOM</th><th>Rack</th></tr>';
    foreach ($d['items'] as $i) {
        if ($i['username'] === $u['username']) {
            echo '<tr><td>', implode('</td><td>', array_map($e, [$i['document_no'], $i['stock_code'],
                $i['stock_name'], $i['quantity'], $i['uom'], $i['rack']])), '</td></tr>';
        }
    }
    echo '</table></body></html>';
    return;
}

http_response_code(404);
out(['status' => 'NO', 'message' => 'Not found']);
