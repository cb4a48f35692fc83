<?php
// Stand-in for the server's api/mysql.php, which can't be had here. It runs the Base64 SQL that
// pub.java posts against the MariaDB that stubs/start prepares and answers as pub.java reads it:
// {"status": 0, "linhas": N, "dados": <Base64 of the rows as JSON>} or {"status": <not 0>, "erro": ...}.
header('Content-Type: application/json');
mysqli_report(MYSQLI_REPORT_OFF);

function responder($resposta) {
    echo json_encode($resposta);
    exit;
}

$pedido = json_decode(file_get_contents('php://input'), true) ?: [];
$db = @new mysqli('localhost', 'jcamera', 'jcamera', 'jcamera');
if ($db->connect_errno) responder(['status' => $db->connect_errno, 'erro' => $db->connect_error]);
$db->set_charset('utf8mb4');

$resultado = $db->query(base64_decode($pedido['comando'] ?? ''));
if ($resultado === false) responder(['status' => $db->errno, 'erro' => $db->error]);
if (($pedido['funcao'] ?? '') !== 'ler') responder(['status' => 0]);

$linhas = [];
while ($resultado instanceof mysqli_result && ($linha = $resultado->fetch_assoc())) {
    $linhas[] = array_map(fn($valor) => $valor ?? 'nulo', $linha);
}
responder(['status' => 0, 'linhas' => count($linhas), 'dados' => base64_encode(json_encode($linhas))]);
